/*
 * Spring service that routes soft-delete and restore calls to the handler registered for an
 * entity's type and reports whether one handled it.
 */
package jetbrains.youtrack.core.persistent

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class LogicalDeleteEntityHandlerRegistry {

    private var handlersByType = emptyMap<XdEntityType<*>, LogicalDeleteEntityHandler<*>>()

    /**
     * With required=false Spring skips this setter when no handlers exist, leaving the map empty;
     * if two handlers share a type, associateBy keeps the last.
     */
    @Autowired(required = false)
    fun setRestorers(handlers: List<LogicalDeleteEntityHandler<*>>) {
        handlersByType = handlers.associateBy { it.entityType }
    }

    fun <T : XdEntity> markDeletedEntity(value: T): Boolean {
        // The entity's type name is resolved through XdModel; true means a handler was found and
        // called, false means the type or its handler is unknown.
        return XdModel[value.entity.type]?.entityType?.let { handlersByType[it]?.markDeleted(value) } != null
    }

    fun <T : XdEntity> markDeletedEntityAfterWorkflow(value: T): Boolean {
        return XdModel[value.entity.type]?.entityType?.let { handlersByType[it]?.markDeletedAfterWorkflow(value) } != null
    }

    fun <T : XdEntity> restoreEntity(value: T): Boolean {
        return XdModel[value.entity.type]?.entityType?.let { handlersByType[it]?.restore(value) } != null
    }
}
