// Stand-in for the entity store's transactional layer: runs blocks in transactions of one
// in-memory store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.exodus.entitystore.TransientChangesMultiplexer

interface TransientEntity : Entity

interface TransientStoreSession {
    fun flush()
    fun revert()
    fun createPersistentEntityIterableWrapper(wrappedIterable: EntityIterable): EntityIterable
}

interface ITransientChangesMultiplexer {
    fun addListener(entityType: String, listener: Any)
}

/** One in-memory store; the program hands it in with DnqUtils.setTransientStore. */
class TransientEntityStore(val persistentStore: PersistentEntityStoreImpl = PersistentEntityStoreImpl()) {
    val changesMultiplexer = TransientChangesMultiplexer()

    /**
     * Runs block in a new transaction and commits it. Inside a transaction of this store, block runs
     * in that one unless isNew is set; a new one sets the current aside until it ends. An exception
     * drops the changes.
     */
    inline fun <T> transactional(readonly: Boolean = false, queryCancellingPolicy: QueryCancellingPolicy? = null,
                                 isNew: Boolean = false, block: (TransientStoreSession) -> T): T {
        if (!isNew) persistentStore.currentTransaction?.let { return block(it) }
        val txn = persistentStore.beginTransaction(readonly, queryCancellingPolicy)
        try {
            val result = block(txn)
            txn.flush()
            return result
        } finally {
            persistentStore.endTransaction(txn)
        }
    }
}
