// Stand-in for the entity store's typed layer: simple property delegates and their constraints.
package kotlinx.dnq.simple

import com.jetbrains.teamsys.dnq.database.PropertyConstraint
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.query.metadata.PropertyMetaData
import kotlinx.dnq.XdDelegate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.pe
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

enum class XdPropertyRequirement { OPTIONAL, REQUIRED, UNIQUE }

val DEFAULT_REQUIRED: (Any?, KProperty<*>) -> Nothing = { _, property ->
    throw IllegalStateException("Required property ${property.name} is undefined")
}

class PropertyConstraintBuilder<out R : XdEntity, T> {
    val constraints = ArrayList<PropertyConstraint<*>>()
}

fun <R : XdEntity, T> collect(constraints: (PropertyConstraintBuilder<R, T>.() -> Unit)?): List<PropertyConstraint<*>> =
        PropertyConstraintBuilder<R, T>().apply { constraints?.invoke(this) }.constraints

/** The value must be set while predicate holds for the entity. */
fun <R : XdEntity, T> PropertyConstraintBuilder<R, T>.requireIf(predicate: R.() -> Boolean) {
    constraints.add(object : PropertyConstraint<T>() {
        override fun isValid(value: T?) = value != null

        override fun getExceptionMessage(propertyName: String, propertyValue: T?) = "Value for $propertyName is required"

        override fun check(entity: TransientEntity, propertyMetaData: PropertyMetaData, value: T?) =
                if (entity.toXd<R>().predicate()) super.check(entity, propertyMetaData, value) else null
    })
}

/**
 * The library's length also takes a minimum and a custom message; this stub checks only max, and a
 * null value always passes.
 */
fun <R : XdEntity, T : String?> PropertyConstraintBuilder<R, T>.length(max: Int) {
    constraints.add(object : PropertyConstraint<T>() {
        override fun isValid(value: T?) = value == null || value.length <= max

        override fun getExceptionMessage(propertyName: String, propertyValue: T?) =
                "$propertyName should be at most $max characters long"
    })
}

/** A stored value; an unset one reads as null (or as the default, where there is one). */
abstract class XdMutableConstrainedProperty<R : XdEntity, T>(
        val dbPropertyName: String?,
        val constraints: List<PropertyConstraint<*>>,
        val requirement: XdPropertyRequirement
) : ReadWriteProperty<R, T>, XdDelegate {
    override fun dbName(name: String) = dbPropertyName ?: name

    protected fun raw(thisRef: XdEntity, name: String) = thisRef.pe.getProperty(dbName(name))

    protected fun store(thisRef: XdEntity, name: String, value: Any?) = thisRef.pe.setProperty(dbName(name), value)

    override fun getSafe(thisRef: XdEntity, property: KProperty<*>): Any? = raw(thisRef, property.name)

    override fun getOldValue(thisRef: XdEntity, name: String): Any? = thisRef.pe.getOldProperty(dbName(name))

    @Suppress("UNCHECKED_CAST")
    override fun validate(thisRef: XdEntity, name: String, scope: XdEntityType<*>, errors: MutableList<DataIntegrityViolationException>) {
        val value = raw(thisRef, name)
        val entity = thisRef.entity as TransientEntity
        if (value == null && requirement != XdPropertyRequirement.OPTIONAL) {
            errors.add(SimplePropertyValidationException("Value for $name is required", "Value for $name is required", entity, name))
        }
        // This stub finds duplicates by reading every entity of scope in memory on each
        // validation, while the library checks unique values through the store's unique indices.
        if (value != null && requirement == XdPropertyRequirement.UNIQUE &&
                scope.all().asSequence().any { it != thisRef && raw(it, name) == value }) {
            val message = "Value '$value' of $name is not unique"
            errors.add(SimplePropertyValidationException(message, message, entity, name))
        }
        constraints.forEach { constraint ->
            (constraint as PropertyConstraint<Any>).check(entity, PropertyMetaData(name), value)?.let { errors.add(it) }
        }
    }
}

class XdProperty<R : XdEntity, T : Any>(
        val clazz: Class<T>,
        dbPropertyName: String?,
        constraints: List<PropertyConstraint<*>>,
        requirement: XdPropertyRequirement,
        private val default: (R, KProperty<*>) -> T,
        private val write: ((T) -> T)?
) : XdMutableConstrainedProperty<R, T>(dbPropertyName, constraints, requirement) {
    override fun getValue(thisRef: R, property: KProperty<*>): T =
            raw(thisRef, property.name)?.let { clazz.kotlin.javaObjectType.cast(it) } ?: default(thisRef, property)

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = store(thisRef, property.name, write?.invoke(value) ?: value)

    @Suppress("UNCHECKED_CAST")
    override fun getSafe(thisRef: XdEntity, property: KProperty<*>): Any? = raw(thisRef, property.name)
            ?: if (requirement == XdPropertyRequirement.OPTIONAL) default(thisRef as R, property) else null
}

class XdNullableProperty<R : XdEntity, T : Any>(
        val clazz: Class<T>,
        dbPropertyName: String?,
        constraints: List<PropertyConstraint<*>>,
        private val write: ((T) -> T)?
) : XdMutableConstrainedProperty<R, T?>(dbPropertyName, constraints, XdPropertyRequirement.OPTIONAL) {
    override fun getValue(thisRef: R, property: KProperty<*>): T? = raw(thisRef, property.name)?.let { clazz.kotlin.javaObjectType.cast(it) }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = store(thisRef, property.name, value?.let { write?.invoke(it) ?: it })
}

/** Kept as bytes; every read gives a new stream. */
class XdBlobProperty<R : XdEntity>(dbPropertyName: String?) :
        XdMutableConstrainedProperty<R, InputStream?>(dbPropertyName, emptyList(), XdPropertyRequirement.OPTIONAL) {
    override fun getValue(thisRef: R, property: KProperty<*>): InputStream? = (raw(thisRef, property.name) as ByteArray?)?.let { ByteArrayInputStream(it) }

    /**
     * In this stub the whole stream is read into memory and kept as a byte array property, while
     * the library stores it as a blob of the entity.
     */
    override fun setValue(thisRef: R, property: KProperty<*>, value: InputStream?) = store(thisRef, property.name, value?.readBytes())
}

class XdWrappedProperty<R : XdEntity, B, T>(
        val wrapped: XdMutableConstrainedProperty<R, B>,
        private val read: (B) -> T,
        private val write: (T) -> B
) : ReadWriteProperty<R, T>, XdDelegate by wrapped {
    override fun getValue(thisRef: R, property: KProperty<*>): T = read(wrapped.getValue(thisRef, property))

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = wrapped.setValue(thisRef, property, write(value))
}

fun <R : XdEntity, B, T> XdMutableConstrainedProperty<R, B>.wrap(read: (B) -> T, write: (T) -> B) = XdWrappedProperty(this, read, write)
