// Stand-in for the entity store's typed layer: the simple property delegates.
package kotlinx.dnq

import kotlinx.dnq.simple.DEFAULT_REQUIRED
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.XdBlobProperty
import kotlinx.dnq.simple.XdNullableProperty
import kotlinx.dnq.simple.XdProperty
import kotlinx.dnq.simple.XdPropertyRequirement.OPTIONAL
import kotlinx.dnq.simple.XdPropertyRequirement.REQUIRED
import kotlinx.dnq.simple.XdPropertyRequirement.UNIQUE
import kotlinx.dnq.simple.collect
import kotlin.reflect.KProperty

private fun trim(trimmed: Boolean): ((String) -> String)? = if (trimmed) { s -> s.trim() } else null

fun <R : XdEntity> xdRequiredStringProp(
        unique: Boolean = false,
        trimmed: Boolean = false,
        dbName: String? = null,
        default: (R, KProperty<*>) -> String = DEFAULT_REQUIRED,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
) = XdProperty(String::class.java, dbName, collect(constraints), if (unique) UNIQUE else REQUIRED, default, trim(trimmed))

fun <R : XdEntity> xdRequiredStringProp(
        unique: Boolean,
        trimmed: Boolean,
        dbName: String?,
        default: String,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null
) = xdRequiredStringProp(unique, trimmed, dbName, { _, _ -> default }, constraints)

/**
 * Unlike the library's xdStringProp, this stub takes no trimmed flag, so a value is stored exactly
 * as given.
 */
fun <R : XdEntity> xdStringProp(dbName: String? = null, constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null) =
        XdNullableProperty<R, String>(String::class.java, dbName, collect(constraints), null)

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) =
        XdProperty<R, Boolean>(Boolean::class.java, dbName, emptyList(), OPTIONAL, { _, _ -> false }, null)

fun <R : XdEntity> xdIntProp(dbName: String? = null, constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null) =
        XdProperty<R, Int>(Int::class.java, dbName, collect(constraints), OPTIONAL, { _, _ -> 0 }, null)

fun <R : XdEntity> xdRequiredIntProp(unique: Boolean = false, dbName: String? = null, constraints: (PropertyConstraintBuilder<R, Int>.() -> Unit)? = null) =
        XdProperty<R, Int>(Int::class.java, dbName, collect(constraints), if (unique) UNIQUE else REQUIRED, { _, _ -> 0 }, null)

fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) = XdNullableProperty<R, Int>(Int::class.java, dbName, emptyList(), null)

fun <R : XdEntity> xdLongProp(dbName: String? = null, constraints: (PropertyConstraintBuilder<R, Long>.() -> Unit)? = null) =
        XdProperty<R, Long>(Long::class.java, dbName, collect(constraints), OPTIONAL, { _, _ -> 0L }, null)

fun <R : XdEntity> xdRequiredLongProp(unique: Boolean = false, dbName: String? = null, constraints: (PropertyConstraintBuilder<R, Long>.() -> Unit)? = null) =
        XdProperty<R, Long>(Long::class.java, dbName, collect(constraints), if (unique) UNIQUE else REQUIRED, { _, _ -> 0L }, null)

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdNullableProperty<R, Long>(Long::class.java, dbName, emptyList(), null)

/**
 * This stub keeps the text as an ordinary string property, read and written like xdStringProp,
 * whereas the library stores it as a blob string.
 */
fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = XdNullableProperty<R, String>(String::class.java, dbName, emptyList(), null)

fun <R : XdEntity> xdRequiredBlobStringProp(dbName: String? = null) =
        XdProperty<R, String>(String::class.java, dbName, emptyList(), REQUIRED, DEFAULT_REQUIRED, null)

fun <R : XdEntity> xdBlobProp(dbName: String? = null) = XdBlobProperty<R>(dbName)
