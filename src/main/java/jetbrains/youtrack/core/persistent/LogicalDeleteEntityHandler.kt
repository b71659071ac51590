/*
 * Contract for type-specific soft deletion: each handler names the entity type it serves and marks
 * such entities deleted or restores them.
 */
package jetbrains.youtrack.core.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface LogicalDeleteEntityHandler<T : XdEntity> {
    val entityType: XdEntityType<T>
    fun markDeleted(entity: XdEntity)
    fun markDeletedAfterWorkflow(entity: XdEntity)
    fun restore(entity: XdEntity)
}
