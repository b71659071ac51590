// Stand-in for the entity store: the committed data of one in-memory store, its entity types,
// sequences and transactions.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.Transaction
import jetbrains.exodus.env.TransactionBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong

class EntityData(
    val props: HashMap<String, Any> = HashMap(),
    val links: HashMap<String, LinkedHashSet<PersistentEntityId>> = HashMap(),
    val version: Long = 0
) {
    fun copy() = EntityData(HashMap(props), HashMap(links.mapValues { LinkedHashSet(it.value) }), version)
}

class PersistentEntityStoreImpl {
    val environment = Environment()
    /**
     * Committed data lives only in this map and is gone with the object, while Xodus keeps
     * committed data in the log of its environment.
     */
    private val committed = ConcurrentSkipListMap<PersistentEntityId, EntityData>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = ConcurrentHashMap<Int, String>()
    private val lastLocalIds = ConcurrentHashMap<Int, AtomicLong>()
    private val sequences = ConcurrentHashMap<String, PersistentSequence>()
    private val current = ThreadLocal<PersistentStoreTransaction?>()
    /** One wrapper object per entity, kept by the typed layer. */
    val wrappers = ConcurrentHashMap<EntityId, Any>()

    val currentTransaction: PersistentStoreTransaction? get() = current.get()
    val andCheckCurrentTransaction: PersistentStoreTransaction
        get() = current.get() ?: throw IllegalStateException("There is no current transaction")

    @Synchronized
    fun getEntityTypeId(entityType: String): Int = typeIds.getOrPut(entityType) { typeIds.size.also { typeNames[it] = entityType } }

    fun typeName(typeId: Int): String = typeNames.getValue(typeId)

    internal val entityTypes: Collection<String> get() = typeIds.keys

    /** A new sequence hands out initialValue first. */
    fun getSequence(txn: PersistentStoreTransaction, name: String, initialValue: Long = 0): PersistentSequence =
            sequences.computeIfAbsent(name) { PersistentSequence(initialValue - 1) }

    /** The new transaction becomes the current one of this thread until it ends. */
    fun beginTransaction(readonly: Boolean, queryCancellingPolicy: QueryCancellingPolicy?): PersistentStoreTransaction =
            PersistentStoreTransaction(this, readonly, queryCancellingPolicy, current.get()).also { current.set(it) }

    /** Drops what the transaction did not commit and makes the one it set aside current again. */
    fun endTransaction(txn: PersistentStoreTransaction) {
        txn.revert()
        if (txn.suspended != null) current.set(txn.suspended) else current.remove()
    }

    internal fun committed(id: PersistentEntityId): EntityData? = committed[id]

    internal fun committedIds(typeId: Int): Collection<PersistentEntityId> =
            committed.subMap(PersistentEntityId(typeId, Long.MIN_VALUE), PersistentEntityId(typeId, Long.MAX_VALUE)).keys

    internal fun newEntityId(type: String): PersistentEntityId {
        val typeId = getEntityTypeId(type)
        return PersistentEntityId(typeId, lastLocalIds.computeIfAbsent(typeId) { AtomicLong(-1) }.incrementAndGet())
    }

    internal fun entity(id: PersistentEntityId) = PersistentEntity(this, id)

    @Synchronized
    internal fun commit(changes: Map<PersistentEntityId, EntityData?>, baseVersions: Map<PersistentEntityId, Long>) {
        for ((id, version) in baseVersions) {
            // A conflicting entity makes the stub's flush throw ConcurrentModificationException,
            // while Xodus's flush reports a conflict by returning false.
            if (committed[id]?.version != version) throw ConcurrentModificationException("Entity $id was changed by another transaction")
        }
        for ((id, data) in changes) {
            if (data == null) {
                committed.remove(id)
                wrappers.remove(id)
            } else {
                committed[id] = EntityData(data.props, data.links, (committed[id]?.version ?: 0) + 1)
            }
        }
    }
}

/**
 * One transaction: its changes are kept apart (a removed entity maps to null) until flush checks
 * and commits them; reads see the changes first, then the committed data.
 */
class PersistentStoreTransaction internal constructor(
    val store: PersistentEntityStoreImpl,
    val isReadonly: Boolean,
    val queryCancellingPolicy: QueryCancellingPolicy?,
    internal val suspended: PersistentStoreTransaction?
) : TransientStoreSession {
    val environmentTransaction: Transaction = TransactionBase()
    private val changes = LinkedHashMap<PersistentEntityId, EntityData?>()
    private val baseVersions = HashMap<PersistentEntityId, Long>()
    /** What the on-delete policies refused since the last flush; flush reports them. */
    internal val deleteViolations = ArrayList<DataIntegrityViolationException>()

    internal val changedIds: List<PersistentEntityId> get() = changes.keys.toList()

    internal fun data(id: PersistentEntityId): EntityData? = if (changes.containsKey(id)) changes[id] else store.committed(id)

    internal fun writable(id: PersistentEntityId): EntityData {
        check(!isReadonly) { "Can't modify data in a read-only transaction" }
        if (changes.containsKey(id)) return changes[id] ?: throw IllegalStateException("Entity $id is removed")
        val base = store.committed(id) ?: throw IllegalStateException("Entity $id is removed")
        baseVersions[id] = base.version
        return base.copy().also { changes[id] = it }
    }

    internal fun newEntity(type: String): PersistentEntity {
        check(!isReadonly) { "Can't create entities in a read-only transaction" }
        val id = store.newEntityId(type)
        changes[id] = EntityData()
        return store.entity(id)
    }

    internal fun delete(id: PersistentEntityId) {
        writable(id)
        changes[id] = null
    }

    /** Live entities of the given types, committed ones first, then the ones created here. */
    fun all(types: Collection<String>): List<PersistentEntity> = types.flatMap { type ->
        val typeId = store.getEntityTypeId(type)
        store.committedIds(typeId) + changes.keys.filter { it.typeId == typeId && store.committed(it) == null }
    }.filter { data(it) != null }.map { store.entity(it) }

    internal fun referrers(target: PersistentEntityId): List<Pair<PersistentEntity, String>> =
            all(store.entityTypes.toList()).flatMap { e ->
                data(e.id)!!.links.filterValues { target in it }.keys.map { e to it }
            }

    fun find(entityType: String, propertyName: String, value: Any): EntityIterable =
            EntityIterableBase { all(listOf(entityType)).filter { it.getProperty(propertyName) == value } }

    fun getAll(entityType: String): EntityIterable = EntityIterableBase { all(listOf(entityType)) }

    override fun flush() {
        if (changes.isEmpty()) return
        kotlinx.dnq.flushEntities(this)
        store.commit(changes, baseVersions)
        revert()
    }

    override fun revert() {
        changes.clear()
        baseVersions.clear()
        deleteViolations.clear()
    }

    /**
     * Hands the iterable back unwrapped, while the transient session of Xodus-DNQ wraps it for the
     * transient layer.
     */
    override fun createPersistentEntityIterableWrapper(wrappedIterable: EntityIterable): EntityIterable = wrappedIterable
}
