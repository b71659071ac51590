package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A stored file: its name, content, size in bytes and MIME type.
 */
abstract class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var content by xdBlobProp()
    var size by xdLongProp()
    var mimeType by xdStringProp()
}
