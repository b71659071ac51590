// Stand-in for the entity store's typed layer: what flush checks and runs, and what a delete does
// to linked entities.
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

private class DelegateField(val name: String, val field: Field)

private val delegateFields = ConcurrentHashMap<Class<*>, List<DelegateField>>()

/** The property and link delegates of this entity's class and its superclasses, by Kotlin name. */
internal fun XdEntity.delegates(): List<Triple<String, XdDelegate, Class<*>>> = delegateFields.getOrPut(javaClass) {
    generateSequence<Class<*>>(javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { it.name.endsWith("\$delegate") && !Modifier.isStatic(it.modifiers) }
            .onEach { it.isAccessible = true }
            .map { DelegateField(it.name.removeSuffix("\$delegate"), it) }
            .distinctBy { it.name }.toList()
}.mapNotNull { d -> (d.field.get(this) as? XdDelegate)?.let { Triple(d.name, it, d.field.declaringClass) } }

internal fun XdEntity.delegateFor(name: String): XdDelegate? = delegates().firstOrNull { it.first == name }?.second

/** The value of property on this entity, null when a required one is unset. */
@Suppress("UNCHECKED_CAST")
internal fun XdEntity.safeValue(property: KProperty1<*, *>): Any? = delegateFor(property.name).let { delegate ->
    if (delegate != null) delegate.getSafe(this, property) else runCatching { (property as KProperty1<Any, *>).get(this) }.getOrNull()
}

private fun typeOf(entityClass: Class<*>) = XdModel.types.firstOrNull { it.entityClass == entityClass }

internal fun flushEntities(txn: PersistentStoreTransaction) {
    val done = HashSet<EntityId>()
    while (true) {
        val pending = txn.changedIds.filter { done.add(it) }
        if (pending.isEmpty()) break
        pending.filter { txn.data(it) != null }.forEach { txn.store.entity(it).toXd<XdEntity>().beforeFlush() }
    }
    val errors = ArrayList<DataIntegrityViolationException>(txn.deleteViolations)
    txn.changedIds.filter { txn.data(it) != null }.map { txn.store.entity(it).toXd<XdEntity>() }.forEach { entity ->
        for ((name, delegate, declaringClass) in entity.delegates()) {
            delegate.validate(entity, name, typeOf(declaringClass) ?: typeOf(entity.javaClass)!!, errors)
        }
        for (type in XdModel.types.filter { it.entityClass.isInstance(entity) }) {
            for (index in type.compositeIndices) {
                val values = index.map { entity.safeValue(it) }
                if (null in values) continue
                // This stub finds duplicates by comparing the entity with every other entity of
                // the type on each flush, and it skips any entity whose index values include a
                // null. The real store enforces composite indices through its unique key indices
                // instead.
                if (type.all().asSequence().any { it != entity && index.map { p -> it.safeValue(p) } == values }) {
                    errors.add(UserConstraintValidationException(
                            "${index.joinToString { it.name }} of ${type.entityType} must be unique: $values", entity.entity))
                }
            }
        }
    }
    if (errors.isNotEmpty()) throw ConstraintsValidationException(*errors.toTypedArray())
}

private fun fail(message: String, entity: XdEntity) {
    entity.pe.store.andCheckCurrentTransaction.deleteViolations.add(UserConstraintValidationException(message, entity.entity))
}

/**
 * Runs the destructor, then the onDelete policy of each of the entity's links and the
 * onTargetDelete policy of each link that points at it, then removes it. What a FAIL policy
 * refuses is reported by the next flush.
 */
internal fun deleteEntity(entity: XdEntity, deleting: MutableSet<EntityId>) {
    if (entity.isRemoved || !deleting.add(entity.entityId)) return
    entity.destructor()
    for ((name, delegate) in entity.delegates()) {
        if (delegate !is XdLink) continue
        val targets = entity.pe.getLinks(delegate.dbName(name)).map { it.toXd<XdEntity>() }
        if (targets.isEmpty()) continue
        when (val policy = delegate.onDelete) {
            OnDeletePolicy.CASCADE -> targets.forEach { deleteEntity(it, deleting) }
            OnDeletePolicy.FAIL -> fail("${entity.entity.type} can't be deleted while it links ${targets.size} entities by $name", entity)
            is OnDeletePolicy.FAIL_PER_TYPE -> fail(policy.message(targets, entity), entity)
            OnDeletePolicy.CLEAR -> {}
        }
    }
    val referrers = entity.pe.store.andCheckCurrentTransaction.referrers(entity.pe.id)
    for ((key, links) in referrers.groupBy { it.first.type to it.second }) {
        val sources = links.map { it.first.toXd<XdEntity>() }
        val delegate = sources.first().delegates().firstOrNull { (name, d) -> d is XdLink && d.dbName(name) == key.second }
        val policy = (delegate?.second as XdLink?)?.onTargetDelete ?: OnDeletePolicy.CLEAR
        val live = sources.filter { it.entityId !in deleting }
        when {
            live.isEmpty() || policy == OnDeletePolicy.CLEAR -> {}
            policy == OnDeletePolicy.CASCADE -> live.forEach { deleteEntity(it, deleting) }
            policy is OnDeletePolicy.FAIL_PER_TYPE -> fail(policy.message(live, entity), entity)
            else -> fail("${entity.entity.type} can't be deleted while ${live.size} ${key.first} entities link it by ${delegate?.first}", entity)
        }
        links.forEach { (source, link) -> if (!source.isRemoved) source.deleteLink(link, entity.pe) }
    }
    entity.pe.delete()
}
