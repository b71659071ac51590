// Stand-in for the entity store's typed layer: link delegates. A link with an opposite end keeps
// that end in step on every change.
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.PersistentEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class XdLink(
        private val dbPropertyName: String?,
        private val oppositeName: String?,
        private val oppositeSingle: Boolean,
        private val single: Boolean,
        private val required: Boolean,
        val onDelete: OnDeletePolicy,
        val onTargetDelete: OnDeletePolicy
) : XdDelegate {
    override fun dbName(name: String) = dbPropertyName ?: name

    fun add(owner: PersistentEntity, name: String, target: PersistentEntity) {
        if (single) owner.getLink(name)?.takeIf { it != target }?.let { remove(owner, name, it) }
        owner.addLink(name, target)
        oppositeName?.let { opposite ->
            if (oppositeSingle) target.getLink(opposite)?.takeIf { it != owner }?.let {
                it.deleteLink(name, target)
                target.deleteLink(opposite, it)
            }
            target.addLink(opposite, owner)
        }
    }

    fun remove(owner: PersistentEntity, name: String, target: PersistentEntity) {
        owner.deleteLink(name, target)
        oppositeName?.let { target.deleteLink(it, owner) }
    }

    protected fun get(thisRef: XdEntity, name: String): XdEntity? = thisRef.pe.getLink(dbName(name))?.toXd()

    protected fun set(thisRef: XdEntity, name: String, value: XdEntity?) {
        if (value == null) thisRef.pe.getLink(dbName(name))?.let { remove(thisRef.pe, dbName(name), it) }
        else add(thisRef.pe, dbName(name), value.pe)
    }

    override fun getSafe(thisRef: XdEntity, property: KProperty<*>): Any? =
            if (single) get(thisRef, property.name) else XdMutableQuery<XdEntity>(thisRef, dbName(property.name), this)

    override fun getOldValue(thisRef: XdEntity, name: String): Any? = thisRef.pe.getOldLink(dbName(name))?.toXd()

    override fun validate(thisRef: XdEntity, name: String, scope: XdEntityType<*>, errors: MutableList<DataIntegrityViolationException>) {
        if (required && thisRef.pe.getLink(dbName(name)) == null) {
            errors.add(UserConstraintValidationException("Link $name of ${thisRef.entity.type} is required", thisRef.entity))
        }
    }
}

class XdToOneOptionalLink<R : XdEntity, T : XdEntity>(
        dbPropertyName: String?, oppositeName: String?, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdLink(dbPropertyName, oppositeName, false, true, false, onDelete, onTargetDelete), ReadWriteProperty<R, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T? = get(thisRef, property.name) as T?

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = set(thisRef, property.name, value)
}

class XdToOneRequiredLink<R : XdEntity, T : XdEntity>(
        dbPropertyName: String?, oppositeName: String?, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdLink(dbPropertyName, oppositeName, false, true, true, onDelete, onTargetDelete), ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T =
            get(thisRef, property.name) as T? ?: throw IllegalStateException("Required link ${property.name} is undefined")

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = set(thisRef, property.name, value)
}

class XdToManyLink<R : XdEntity, T : XdEntity>(
        dbPropertyName: String?, oppositeName: String?, oppositeSingle: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdLink(dbPropertyName, oppositeName, oppositeSingle, false, false, onDelete, onTargetDelete), ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>) = XdMutableQuery<T>(thisRef, dbName(property.name), this)
}

/**
 * The entityType argument is ignored in this stub, as it is in the xdLink1 and xdLink0_N overloads
 * that take one; the real library keeps it as the type of the linked entities, while here the link
 * works from the linked entities' own registered type when it wraps them.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(
        entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToOneOptionalLink<R, T>(dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_1(
        oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToOneOptionalLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(
        entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToOneRequiredLink<R, T>(dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(
        oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToOneRequiredLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(
        entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToManyLink<R, T>(dbPropertyName, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(
        oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToManyLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, false, onDelete, onTargetDelete)

@JvmName("xdLink0_NToOne")
fun <R : XdEntity, T : XdEntity> xdLink0_N(
        oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
        onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdToManyLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, true, onDelete, onTargetDelete)

/** Children are deleted with their parent. */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(
        oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null
) = XdToManyLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, true, CASCADE, CLEAR)

fun <R : XdEntity, T : XdEntity> xdParent(
        oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null
) = XdToOneRequiredLink<R, T>(dbPropertyName, dbOppositePropertyName ?: oppositeLink.name, CLEAR, CASCADE)
