/*
 * Persists a manual ordering of entity containers as a blob of serialized local ids on a SortOrder
 * entity in the transient store. move and removeFromOrder read the current blob through
 * getSortOrder and reshape it with OrderedEntityContainersIterable. setOrder builds a new order
 * from a list. Each of them writes the resulting stream back to order, so no state is kept between
 * calls.
 */
package jetbrains.youtrack.core.persistent.order

import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.EntityContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobProp

open class XdSortOrder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSortOrder>("SortOrder", TransientStoreContainer) {
        fun new(order: InputStream?): XdSortOrder {
            return new { this.order = order }
        }
    }

    private var order by xdBlobProp()

    fun getSortOrder(): Iterable<Long> {
        return OrderedLongIterable(order)
    }

    fun <T : EntityContainer<*>> getOrderedEntityContainers(): OrderedEntityContainersIterable<T> {
        return OrderedEntityContainersIterable<T>(getSortOrder())
    }

    /**
     * strict defaults to true, which drops any id of the current order that is not in sortedById.
     */
    fun move(movedEntityId: Long, prevEntityId: Long?, sortedById: Iterable<Long>, strict: Boolean = true) {
        order = OrderedEntityContainersIterable.move(
                movedEntityId, prevEntityId, getSortOrder(), sortedById, strict)
    }

    fun removeFromOrder(id: Long) {
        val orderedEntityContainers = getOrderedEntityContainers<EntityContainer<*>>()
        orderedEntityContainers.removeFromOrder(id)
        order = orderedEntityContainers.dump()
    }

    /**
     * The order follows the list position of each container's local id; a repeated id keeps its
     * first position.
     */
    fun setOrder(sorted: List<EntityContainer<*>>) {
        val container = OrderedEntityContainersIterable<EntityContainer<*>>(
            sorted.map { it.entityLocalId }
        )
        for (entityContainer in sorted) {
            container.add(entityContainer)
        }
        order = container.dump()
    }

    fun addToHead(entityId: Long) {
        // Non-strict with no extra ids keeps the whole current order and puts entityId first, or
        // alone when the order is empty.
        move(entityId, null, listOf<Long>(), false)
    }

    fun resetOrder() {
        // A null blob clears the stored order.
        order = null
    }

    fun copyOrderFrom(that: XdSortOrder) {
        order = that.order
    }
}
