// Stand-in for the entity store's transactional layer: runs blocks in transactions of one
// in-memory store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.exodus.entitystore.TransactionConflictException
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
     * Runs block in a new transaction and commits it; inside a transaction of this store, runs block
     * in that one. An exception drops the changes; a commit conflict runs block again when
     * retryOnConflict is set.
     */
    inline fun <T> transactional(readonly: Boolean = false, queryCancellingPolicy: QueryCancellingPolicy? = null,
                                 retryOnConflict: Boolean = false, block: (TransientStoreSession) -> T): T {
        persistentStore.currentTransaction?.let { return block(it) }
        while (true) {
            val txn = persistentStore.beginTransaction(readonly, queryCancellingPolicy)
            try {
                val result = block(txn)
                txn.flush()
                return result
            } catch (e: TransactionConflictException) {
                if (!retryOnConflict) throw e
            } finally {
                persistentStore.endTransaction(txn)
            }
        }
    }
}
