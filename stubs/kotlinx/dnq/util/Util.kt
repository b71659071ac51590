// Stand-in for the entity store's typed layer: property helpers.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.delegateFor
import kotlinx.dnq.pe
import kotlinx.dnq.safeValue
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

/** True when the property or link differs from what was last committed. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
        pe.hasChanges(delegateFor(property.name)?.dbName(property.name) ?: property.name)

/** The committed value of the property or link. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? = delegateFor(property.name)?.getOldValue(this, property.name) as T?

/** The value, or null where a required property or link is unset. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = safeValue(property) as T?

/** The stored name of the property, read off a wrapper made on no entity. */
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityClass: KClass<R>): String = runCatching {
    entityClass.java.getConstructor(jetbrains.exodus.entitystore.Entity::class.java).newInstance(NoEntity).delegateFor(name)?.dbName(name)
}.getOrNull() ?: name

private object NoEntity : jetbrains.exodus.entitystore.Entity {
    override val id get() = throw UnsupportedOperationException()
    override val type get() = throw UnsupportedOperationException()
    override fun getLinks(linkName: String) = throw UnsupportedOperationException()
}

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> Class<T>.entityType: XdEntityType<T> get() = kotlin.companionObjectInstance as XdEntityType<T>

/** Makes the delegate once, when the property is bound. */
class XdPropertyCachedProvider<T>(private val create: () -> T) {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): T = create()
}
