// Stand-in for the entity store's iterables: a query result evaluated anew, in memory, each time
// it is iterated.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.util.EntityIdSetFactory

open class EntityIterableBase(private val items: () -> Iterable<Entity>) : EntityIterable {
    val source: EntityIterableBase get() = this

    override fun iterator(): Iterator<Entity> = items().toList().iterator()

    /**
     * The txn argument is ignored: items are evaluated in whatever transaction is current.
     */
    fun toSet(txn: PersistentStoreTransaction): EntityIdSet =
            items().fold(EntityIdSetFactory.newSet()) { set, entity -> set.add(entity.id) }

    companion object {
        @JvmField
        val EMPTY = EntityIterableBase { emptyList() }
    }
}

class EntityIdSet {
    private val ids = LinkedHashSet<EntityId>()

    fun add(id: EntityId): EntityIdSet = apply { ids.add(id) }
}
