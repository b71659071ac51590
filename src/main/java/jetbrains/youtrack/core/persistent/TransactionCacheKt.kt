/*
 * Memoizes computed values in the current environment transaction's user objects, so each key is
 * computed once per transaction. It also switches off the transaction's store-get cache around an
 * action.
 */
@file:JvmName("TransactionCacheKt")

package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.env.TransactionBase
import jetbrains.exodus.kotlin.notNull

// stored in the transaction in place of a cached null value
private val nil = Any()

fun <K : Any, T> getCachedValue(keyFun: () -> K, valueFun: () -> T): T? {
    return getCachedValue(persistentEntityStore.currentTransaction, keyFun, valueFun)
}

fun <K : Any, T> getCachedValue(txn: PersistentStoreTransaction?, keyFun: () -> K, valueFun: () -> T): T? {
    // Without a transaction nothing is cached: valueFun runs on every call and keyFun is never
    // evaluated.
    val envTxn = txn?.environmentTransaction ?: return valueFun()
    val key = keyFun()
    val cached = envTxn.getUserObject(key)
    // The nil marker means a null was computed earlier, so null is returned without running
    // valueFun again.
    if (cached === nil) return null
    return (cached ?: valueFun().also { envTxn.setUserObject(key, it ?: nil) }) as T
}

fun <T> getCachedValue(key: String, valueFun: () -> T): T? {
    return getCachedValue(persistentEntityStore.currentTransaction, key, valueFun)
}

/**
 * Same lookup as the key-function form, with a string key used directly.
 */
fun <T> getCachedValue(txn: PersistentStoreTransaction?, key: String, valueFun: () -> T): T? {
    val envTxn = txn?.environmentTransaction ?: return valueFun()
    val cached = envTxn.getUserObject(key)
    if (cached === nil) return null
    return (cached ?: valueFun().also { envTxn.setUserObject(key, it ?: nil) }) as T
}

fun <T> withNoStoreGetCaching(store: PersistentEntityStoreImpl = persistentEntityStore, action: () -> T): T? {
    val txn = store.andCheckCurrentTransaction.environmentTransaction as TransactionBase
    try {
        // The flag is set back to false in finally even if action throws.
        txn.disableStoreGetCache = true
        return action()
    } finally {
        txn.disableStoreGetCache = false
    }
}

fun <T : Any> withNoStoreGetCachingNotNull(store: PersistentEntityStoreImpl = persistentEntityStore, action: () -> T?): T {
    return withNoStoreGetCaching(store, action).notNull
}
