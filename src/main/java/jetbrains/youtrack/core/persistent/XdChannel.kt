/*
 * Declares the helpdesk channel entity, registered as "Channel". Subclasses supply its name and
 * type.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

@ApiClass
@ApiDoc("Represents a channel used by customers to reach out to the helpdesk for support.")
abstract class XdChannel(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdChannel>("Channel", TransientStoreContainer)

    @ApiDoc("The name assigned to a channel in a helpdesk project")
    abstract val name: String

    abstract val type: String

    /**
     * Defaults to false, so a subclass must override this getter to allow undoing a comment.
     */
    open val canUndoComment: Boolean
        get() = false
}
