/*
 * Persistent enumeration of project types, exposed through the API annotations, where each value
 * carries a required display name.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

@ApiClass
@ApiDoc("Represents a classification that determines which basic features are available for use in a project.")
open class XdProjectType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdProjectType>("ProjectType", TransientStoreContainer) {
        /**
         * The constant name and its stored name differ: code refers to DEFAULT, while the name
         * stored and shown is Standard.
         */
        val DEFAULT by enumField {
            typeName = "Standard"
        }
        val HELPDESK by enumField {
            typeName = "Helpdesk"
        }
    }

    /**
     * Required, so each enumField initializer above must set it.
     */
    @ApiDoc("Name of the project type.")
    var typeName by xdRequiredStringProp()
}
