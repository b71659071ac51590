package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdPackageLanguage(entity: Entity) : XdEnumEntity(entity) {
    /**
     * The language the scripts of a workflow package are written in.
     */
    companion object : XdEnumEntityType<XdPackageLanguage>("PackageLanguage", TransientStoreContainer) {
        val JS by enumField { }
        val KT by enumField { }
        val MPS by enumField { }
        val VISUAL by enumField { }
    }
}
