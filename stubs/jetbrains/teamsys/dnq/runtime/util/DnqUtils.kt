// Stand-in for the entity store's runtime helpers: the program hands its store in with
// setTransientStore, which starts it, and the sessions are the current transaction of that store.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.PersistentStoreTransaction

object DnqUtils {
    @Volatile
    private var store: TransientEntityStore? = null

    /**
     * Register the entity types first (XdModel.registerNodes): the store's missing enum entities of
     * every registered enum type are created here.
     */
    @JvmStatic
    fun setTransientStore(store: TransientEntityStore?) {
        this.store = store
        store?.let { kotlinx.dnq.createEnumEntities(it) }
    }

    @JvmStatic
    fun getTransientStore(): TransientEntityStore = store ?: throw IllegalStateException("No entity store is set")

    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession = getCurrentPersistentSession()

    @JvmStatic
    fun getCurrentPersistentSession(): PersistentStoreTransaction = getTransientStore().persistentStore.andCheckCurrentTransaction
}
