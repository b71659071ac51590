package jetbrains.youtrack.core.persistent.order

import jetbrains.youtrack.core.persistent.EntityContainer

/**
 * Orders entity containers by the local id of their entities, lowest first.
 */
object IssueByIdComparator : Comparator<EntityContainer<*>> {
    override fun compare(o1: EntityContainer<*>, o2: EntityContainer<*>): Int = o1.entityLocalId.compareTo(o2.entityLocalId)
}
