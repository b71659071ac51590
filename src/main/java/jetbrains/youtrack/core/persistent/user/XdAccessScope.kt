/*
 * Abstract persistent base for access scopes kept in TransientStoreContainer's store; every
 * concrete subclass must supply a debug label.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdAccessScope(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAccessScope>("AccessScope", TransientStoreContainer)

    abstract val debugDescription: String
}
