/*
 * Adds helpers over Xodus and DNQ types: a configurable name length limit, entity type id lookup,
 * a contains filter, conversion of queries or entity iterables to entity id sets,
 * whitespace-normalising string property delegates, and sequence-to-query conversion. For
 * store-backed iterables, toIdSet unwraps decorators before asking the store for ids through the
 * current persistent session.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.entitystore.util.EntityIdSetFactory
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyContains
import jetbrains.exodus.query.StaticTypedEntityIterable
import jetbrains.exodus.query.StaticTypedIterableDecorator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.simple.DEFAULT_REQUIRED
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.XdNullableProperty
import kotlinx.dnq.simple.XdProperty
import kotlinx.dnq.simple.XdPropertyRequirement
import kotlinx.dnq.simple.XdWrappedProperty
import kotlinx.dnq.simple.collect
import kotlinx.dnq.simple.length
import kotlinx.dnq.simple.wrap
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.getDBName

/**
 * Read once when first accessed, with a default of 300; a non-numeric system property makes toInt
 * throw.
 */
val MAX_NAME_LENGTH = System.getProperty("jetbrains.youtrack.maxNameLength", "300").toInt()

val fieldLengthConstraint: (PropertyConstraintBuilder<XdEntity, String>.() -> Unit) = {
    length(max = MAX_NAME_LENGTH)
}

val XdEntityType<*>.entityTypeId: Int
    get() = persistentEntityStore.getEntityTypeId(entityType)

/**
 * Matches entities whose stored value for this property contains the text, ignoring case by
 * default, with the stored name resolved against R's class.
 */
inline fun <reified R : XdEntity> KProperty1<R, String>.contains(value: String, ignoreCase: Boolean = true): NodeBase =
        PropertyContains(getDBName(R::class), value, ignoreCase)

fun XdQuery<*>.toIdSet(): EntityIdSet = entityIterable.toIdSet()

fun Iterable<Entity>.toIdSet(): EntityIdSet {
    // unwrap decorated and static-typed iterables to reach the underlying entity iterable
    var actualValues: Iterable<Entity> = this
    // Unwrap the decorator before checking for a static-typed iterable, because the decorator may
    // hide one.
    if (actualValues is StaticTypedIterableDecorator) {
        actualValues = actualValues.decorated
    }
    if (actualValues is StaticTypedEntityIterable) {
        actualValues = actualValues.instantiate()
    }
    // Store-backed iterables build their id set from the source; any other iterable is walked
    // entity by entity.
    return if (actualValues is EntityIterableBase) {
        toSet(actualValues.source)
    } else {
        var set = EntityIdSetFactory.newSet()
        for (entity in actualValues) {
            // add returns the set to keep using, so the result must be reassigned.
            set = set.add(entity.id)
        }
        set
    }
}

private fun toSet(source: EntityIterableBase): EntityIdSet {
    // The shared EMPTY placeholder yields a fresh empty set without touching the session.
    return if (source == EntityIterableBase.EMPTY)
        EntityIdSetFactory.newSet()
    else
        source.toSet(DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction)
}

fun <R : XdEntity> xdRequiredStringWithCollapsedSpacesProp(
        unique: Boolean = false,
        dbName: String? = null,
        default: ((R, KProperty<*>) -> String)? = null,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null): XdPropertyCachedProvider<XdWrappedProperty<R, String, String>> =
        XdPropertyCachedProvider {
            // A unique property is also required.
            val requirement = if (unique) XdPropertyRequirement.UNIQUE else XdPropertyRequirement.REQUIRED
            val prop = XdProperty<R, String>(String::class.java, dbName, collect(constraints), requirement, (default ?: DEFAULT_REQUIRED), null)
            // Reads pass through unchanged, while writes are trimmed and inner runs of whitespace
            // collapse to one space, so "  a \t b " is stored as "a b".
            prop.wrap<R, String, String>({ it }, { it.trim().replace("\\s+".toRegex(), " ") })
        }

fun <R : XdEntity> xdStringWithCollapsedSpacesProp(
        dbName: String? = null,
        constraints: (PropertyConstraintBuilder<R, String>.() -> Unit)? = null): XdPropertyCachedProvider<XdWrappedProperty<R, String?, String?>> =
        XdPropertyCachedProvider {
            val prop = XdNullableProperty<R, String>(String::class.java, dbName, collect(constraints), null)
            // Works like the required variant, except that null is stored as null.
            prop.wrap({ it }, { it?.trim()?.replace("\\s+".toRegex(), " ") })
        }

fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<out T>): XdQuery<T> {
    // Each XdEntity is mapped to its underlying Entity, so the query is built from raw entities of
    // the given type.
    return map { it.entity }.asIterable().asQuery(entityType)
}
