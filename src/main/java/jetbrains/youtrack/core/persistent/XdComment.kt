/*
 * Declares the stored comment entity, registered as "Comment". It holds markup text, an author,
 * timestamps, a pinned flag and attachments, and it belongs to a project document. Visibility and
 * text-container behaviour come from the interfaces it implements.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdTextMetadata
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery

abstract class XdComment(entity: Entity) : XdEntity(entity), XdVisibilityEntity, XdTextContainer {
    companion object : XdNaturalEntityType<XdComment>("Comment", TransientStoreContainer)

    /**
     * This has no storage of its own: reading and writing markupText reads and writes text.
     */
    override var markupText: String?
        get() = text
        set(value) {
            text = value
        }

    abstract var text: String?

    abstract val container: XdProjectDocument

    abstract val author: XdUser

    override abstract val project: XdProject

    abstract var created: Long

    abstract var updated: Long

    abstract var updatedBy: XdUser?

    abstract val attachments: XdQuery<XdAttachment>

    abstract var isPinned: Boolean
}
