/*
 * Declares a persistent enum entity type named "WidgetScope", stored via TransientStoreContainer,
 * with exactly two values: GLOBAL and PROJECT.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdWidgetScope(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdWidgetScope>("WidgetScope", TransientStoreContainer) {
        val GLOBAL by enumField { }
        val PROJECT by enumField { }
    }
}
