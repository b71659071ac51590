// Stand-in for the entity store's typed layer: where a type finds its store.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore
}
