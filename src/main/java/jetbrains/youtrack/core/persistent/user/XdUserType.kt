/*
 * Declares a persistent enumeration in the transient store with three user kinds: agent, standard
 * user and reporter.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

open class XdUserType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserType>("UserType", TransientStoreContainer) {
        val AGENT by enumField { }
        val STANDARD_USER by enumField { }
        val REPORTER by enumField { }
    }
}
