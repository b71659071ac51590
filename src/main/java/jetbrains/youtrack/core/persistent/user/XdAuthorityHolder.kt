/*
 * Abstract persistent base for any entity that can be granted roles, stored via
 * TransientStoreContainer.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N

abstract class XdAuthorityHolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAuthorityHolder>("AuthorityHolder", TransientStoreContainer)

    /**
     * Children whose holder link points back here; adding to this query sets that link, and the
     * holder owns these assignments.
     */
    val grantedRoles: XdMutableQuery<XdAssignedRole> by xdChildren0_N(XdAssignedRole::holder)
}
