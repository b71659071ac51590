// Stand-in for the entity store's typed layer: entity types, the registry of types, enum types.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.container.StoreContainer
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** The companion object of an entity class; its type covers the entities of subclasses too. */
abstract class XdEntityType<out T : XdEntity>(val storeContainer: StoreContainer) {
    abstract val entityType: String

    /** Each list names properties whose values together must be unique among this type's entities. */
    open val compositeIndices: List<List<KProperty1<@UnsafeVariance T, *>>> get() = emptyList()

    internal val entityClass: Class<*> get() = javaClass.enclosingClass

    open fun new(init: T.() -> Unit = {}): T =
            wrap(storeContainer.store.persistentStore.andCheckCurrentTransaction.newEntity(entityType)).apply(init)

    fun all(): XdQuery<T> = XdQuery(EntityIterableBase {
        val types = XdModel.types.filter { entityClass.isAssignableFrom(it.entityClass) }.map { it.entityType } + entityType
        storeContainer.store.persistentStore.andCheckCurrentTransaction.all(types.distinct())
    })

    @Suppress("UNCHECKED_CAST")
    internal fun wrap(entity: Entity): T = (entity as PersistentEntity).store.wrappers.getOrPut(entity.id) {
        (this as? XdNaturalWrapper)?.naturalWrap(entity) ?: entityClass.getConstructor(Entity::class.java).newInstance(entity)
    } as T
}

open class XdNaturalEntityType<T : XdEntity>(override val entityType: String, storeContainer: StoreContainer) :
        XdEntityType<T>(storeContainer) {
    init {
        XdModel.register(this)
    }
}

/** A type that makes its wrappers itself. */
interface XdNaturalWrapper {
    fun naturalWrap(entity: Entity): XdEntity
}

object XdModel {
    class XdHierarchyNode(val entityType: XdEntityType<*>)

    private val nodes = ConcurrentHashMap<String, XdHierarchyNode>()

    operator fun get(entityType: String): XdHierarchyNode? = nodes[entityType]

    /** Types register themselves when first used; name here the ones needed before that (enum types). */
    fun registerNodes(vararg entityTypes: XdEntityType<*>) = entityTypes.forEach { register(it) }

    internal fun register(type: XdEntityType<*>) {
        nodes.putIfAbsent(type.entityType, XdHierarchyNode(type))
    }

    internal val types: List<XdEntityType<*>> get() = nodes.values.map { it.entityType }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T =
        (XdModel[type] ?: throw IllegalStateException("Entity type $type is not registered")).entityType.wrap(this) as T

/** Its name starts as the name of its enum field; the field finds it by a key of its own. */
open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()

    open fun getDisplayName(): String = name

    internal companion object {
        const val FIELD = "\$enumField"
    }
}

/** Its enum fields name entities that every store creates when it starts. */
open class XdEnumEntityType<T : XdEnumEntity>(entityType: String, storeContainer: StoreContainer) :
        XdNaturalEntityType<T>(entityType, storeContainer) {
    internal val enumFields = LinkedHashMap<String, T.() -> Unit>()

    fun enumField(init: T.() -> Unit = {}) = XdEnumFieldProvider(this, init)

    internal fun createEnumEntities(txn: PersistentStoreTransaction): List<() -> Unit> = enumFields.mapNotNull { (name, init) ->
        if (txn.all(listOf(entityType)).any { it.getProperty(XdEnumEntity.FIELD) == name }) return@mapNotNull null
        val entity = wrap(txn.newEntity(entityType))
        entity.pe.setProperty(XdEnumEntity.FIELD, name)
        entity.name = name
        return@mapNotNull { entity.init() }
    }
}

class XdEnumFieldProvider<T : XdEnumEntity>(private val type: XdEnumEntityType<T>, private val init: T.() -> Unit) {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
        type.enumFields[property.name] = init
        return ReadOnlyProperty { _, p -> type.all().asSequence().first { it.pe.getProperty(XdEnumEntity.FIELD) == p.name } }
    }
}

fun <T : XdEnumEntity> XdEnumEntityType<T>.enumField(init: T.() -> Unit = {}) = XdEnumFieldProvider(this, init)

/** Creates the missing enum entities of all registered enum types, then runs their inits. */
internal fun createEnumEntities(store: TransientEntityStore) = store.transactional { txn ->
    XdModel.types.filterIsInstance<XdEnumEntityType<*>>()
            .flatMap { it.createEnumEntities(txn as PersistentStoreTransaction) }
            .forEach { it() }
}
