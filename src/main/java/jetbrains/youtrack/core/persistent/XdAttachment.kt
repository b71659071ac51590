/*
 * Declares the stored attachment entity: a file (through XdPersistentFile) carrying a secret, its
 * author, created and updated times, draft and removed flags and links to the comment or document
 * holding it. The companion registers the type as "Attachment" in TransientStoreContainer. Apart
 * from the secret property, every member is abstract and implemented by subclasses. Content is set
 * either from a stream after a license check or from an uploaded DiskFileItem.
 */
package jetbrains.youtrack.core.persistent

import java.io.InputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdRequiredStringProp

import org.apache.commons.fileupload.disk.DiskFileItem

@ApiJsIgnore
abstract class XdAttachment(entity: Entity) : XdPersistentFile(entity), SecretProviderEntity {
    companion object : XdNaturalEntityType<XdAttachment>("Attachment", TransientStoreContainer)

    /**
     * The secret is declared required, so it must be given a value before the entity is saved.
     */
    override var secret by xdRequiredStringProp()

    abstract val embeddedIntoComments: XdQuery<XdComment>

    abstract val comment: XdComment?

    abstract val embeddedIntoDocument: XdTextContainer?

    abstract var author: XdUser?

    abstract var created: Long

    abstract var updated: Long

    abstract var metaData: String?

    abstract var draft: Boolean

    abstract var removed: Boolean

    abstract val document: XdProjectDocument?

    abstract var uuid: String

    /** Sets the content of the attachment after a license check. */
    abstract fun setContentWithLicenseCheck(content: InputStream?)

    abstract fun doInit(author: XdUser?)

    abstract fun setContent(diskFileItem: DiskFileItem)
}
