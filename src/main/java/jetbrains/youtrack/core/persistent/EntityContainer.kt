package jetbrains.youtrack.core.persistent

/**
 * An object that wraps an entity and knows the entity's local id, e.g. for manual sort orders.
 */
interface EntityContainer<T> {
    val wrappedEntity: T
    val entityLocalId: Long
}
