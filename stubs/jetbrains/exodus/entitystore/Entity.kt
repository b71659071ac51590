// Stand-in for the entity store: an entity is a handle (store, id) whose data is read and written
// through the current transaction of its store.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.InputStream
import java.util.Objects

interface EntityId {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId, Comparable<PersistentEntityId> {
    override fun compareTo(other: PersistentEntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun toString() = "$typeId-$localId"
}

interface Entity {
    val id: EntityId
    val type: String
    fun getLinks(linkName: String): EntityIterable
}

interface EntityIterable : Iterable<Entity>

class PersistentEntity(val store: PersistentEntityStoreImpl, override val id: PersistentEntityId) : TransientEntity {
    private val txn get() = store.andCheckCurrentTransaction
    private val data get() = txn.data(id)
    private val old get() = store.committed(id)

    override val type: String get() = store.typeName(id.typeId)
    val isNew: Boolean get() = old == null && data != null
    val isRemoved: Boolean get() = data == null

    fun getProperty(name: String): Any? = data?.props?.get(name)
    fun getOldProperty(name: String): Any? = old?.props?.get(name)

    /**
     * A null value removes the property in this stub, while Xodus's setProperty takes only a
     * non-null Comparable and removes a property through deleteProperty.
     */
    fun setProperty(name: String, value: Any?) {
        val props = txn.writable(id).props
        if (value == null) props.remove(name) else props[name] = value
    }

    /**
     * The stream is read fully into memory and stored as an ordinary property, so getProperty
     * returns its bytes, while Xodus keeps blobs apart from properties and reads them back through
     * its blob getters.
     */
    fun setBlob(name: String, stream: InputStream) = setProperty(name, stream.readBytes())

    private fun linkIds(name: String): Set<PersistentEntityId> = data?.links?.get(name).orEmpty()

    override fun getLinks(linkName: String): EntityIterable = EntityIterableBase { linkIds(linkName).map { store.entity(it) } }
    fun getLink(name: String): PersistentEntity? = linkIds(name).firstOrNull()?.let { store.entity(it) }
    fun getOldLink(name: String): PersistentEntity? = old?.links?.get(name)?.firstOrNull()?.let { store.entity(it) }

    fun addLink(name: String, target: PersistentEntity) {
        if (target.id !in linkIds(name)) txn.writable(id).links.getOrPut(name) { LinkedHashSet() }.add(target.id)
    }

    fun deleteLink(name: String, target: PersistentEntity) {
        if (target.id in linkIds(name)) txn.writable(id).links[name]!!.remove(target.id)
    }

    fun hasChanges(name: String): Boolean = !Objects.deepEquals(old?.props?.get(name), data?.props?.get(name)) ||
            old?.links?.get(name).orEmpty() != data?.links?.get(name).orEmpty()

    fun delete() = txn.delete(id)

    override fun equals(other: Any?) = other is PersistentEntity && other.store === store && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** A per-store counter; get() is the last value handed out. */
class PersistentSequence(initial: Long) {
    private val value = java.util.concurrent.atomic.AtomicLong(initial)
    fun increment(): Long = value.incrementAndGet()
    fun get(): Long = value.get()
    fun forceSet(v: Long) {
        value.set(v)
    }
}

interface QueryCancellingPolicy
