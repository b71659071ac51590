// Stand-in for the entity store's typed layer: queries, evaluated in memory in the current
// transaction each time they are read.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdLink
import kotlinx.dnq.pe
import kotlinx.dnq.safeValue
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

open class XdQuery<out T : XdEntity>(val entityIterable: EntityIterable)

/** The entities a to-many link of owner points at; changes go through the link. */
class XdMutableQuery<T : XdEntity>(private val owner: XdEntity, private val linkName: String, private val link: XdLink) :
        XdQuery<T>(owner.entity.getLinks(linkName)) {
    fun add(entity: T) = link.add(owner.pe, linkName, entity.pe)

    fun clear() = asSequence().forEach { link.remove(owner.pe, linkName, it.pe) }
}

infix fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.toList().forEach { add(it) }

private fun <T : XdEntity> XdQuery<T>.derive(transform: (List<Entity>) -> List<Entity>) =
        XdQuery<T>(EntityIterableBase { transform(entityIterable.toList()) })

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.lastOrNull(): T? = asSequence().lastOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()
val <T : XdEntity> XdQuery<T>.isEmpty: Boolean get() = !entityIterable.iterator().hasNext()
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean get() = !isEmpty
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entity.entity in entityIterable

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { list -> list.filter { node.matches(it) } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

/** The clause is run on each entity; inside it, eq compares two values. An unset required value matches nothing. */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
        derive { list -> list.filter { try { FilteringContext.clause(it.toXd()) } catch (e: IllegalStateException) { false } } }

/**
 * Here the clause runs on every entity in memory, and any IllegalStateException it throws counts
 * as no match; the library instead builds a store query from the clause.
 */
fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

object FilteringContext {
    infix fun <V> V.eq(value: V): Boolean = this == value
}

/** Ascending; unset values come first. */
fun <T : XdEntity, V : Comparable<*>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>): XdQuery<T> =
        derive { list -> list.sortedWith(compareBy { it.toXd<T>().safeValue(property) as Comparable<*>? }) }

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }
fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = derive { list -> list.filter { it != entity.entity } }

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
        XdQuery(this as? EntityIterable ?: EntityIterableBase { this })

fun <T : XdEntity> queryOf(vararg elements: T): XdQuery<T> = XdQuery(EntityIterableBase { elements.map { it.entity } })
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg elements: T): XdQuery<T> = queryOf(*elements)
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQuery(EntityIterableBase.EMPTY)

private class XdPropertyNode(private val property: KProperty1<*, *>, private val test: (Any?) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity.toXd<XdEntity>().safeValue(property))
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = XdPropertyNode(this) { it == value }
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?): NodeBase = XdPropertyNode(this) { it != value }
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase =
        XdPropertyNode(this) { (it as XdQuery<*>?)?.entityIterable?.contains(entity.entity) == true }

infix fun NodeBase.and(other: NodeBase): NodeBase = object : NodeBase() {
    override fun matches(entity: Entity) = this@and.matches(entity) && other.matches(entity)
}
