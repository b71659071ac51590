/*
 * Defines a fixed set of app tags as enum entities held through TransientStoreContainer, each with
 * a type name that serves as its display name.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp

class XdAppTag(entity: Entity) : XdEnumEntity(entity) {

    var typeName by xdRequiredStringProp()

    override fun getDisplayName() = typeName

    companion object : XdEnumEntityType<XdAppTag>("AppTag", TransientStoreContainer) {
        val WORKFLOW by enumField { typeName = "Workflow" }
        val IMPORT by enumField { typeName = "Import" }
        val SLA by enumField { typeName = "SLA" }
        val REPORT by enumField { typeName = "Report" }
        val HTTP by enumField { typeName = "HTTP" }
        val WIDGET by enumField { typeName = "Widget" }

        fun fromString(s: String): XdAppTag? {
            // The match is on the enum field name, such as WORKFLOW, not on typeName, so
            // "workflow" finds WORKFLOW, and input matching no field returns null.
            return XdAppTag.all().filter { it.name eq s.uppercase() }.firstOrNull()
        }
    }
}
