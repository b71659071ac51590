// Stand-in for the entity store's typed layer: the base class of typed entities and of their
// property and link delegates.
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.id.toString()
    val isNew: Boolean get() = (entity as PersistentEntity).isNew
    val isRemoved: Boolean get() = (entity as PersistentEntity).isRemoved

    fun delete() = deleteEntity(this, HashSet())

    /** Runs when the entity is deleted, before its links are handled. */
    open fun destructor() {}

    /** Runs on flush for every created or changed entity. */
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

/** What flush and the queries need of a property or link delegate; name is the Kotlin name. */
interface XdDelegate {
    fun dbName(name: String): String
    fun getSafe(thisRef: XdEntity, property: KProperty<*>): Any?
    fun getOldValue(thisRef: XdEntity, name: String): Any?
    fun validate(thisRef: XdEntity, name: String, scope: XdEntityType<*>, errors: MutableList<DataIntegrityViolationException>)
}

internal val XdEntity.pe get() = entity as PersistentEntity
