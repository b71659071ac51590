/*
 * Records that an authority holder is granted one role within one access scope, stored under the
 * entity name UserRole.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

@ApiClass(disableExtensionPropertiesSearch = true)
class XdAssignedRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAssignedRole>("UserRole", TransientStoreContainer)

    /**
     * The holder is this entity's aggregation parent, matching XdAuthorityHolder.grantedRoles, so
     * the assignment belongs to exactly one holder.
     */
    var holder by xdParent(XdAuthorityHolder::grantedRoles)
    /**
     * Role and scope are both required links; deleting either target also deletes this assignment.
     */
    var role by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)
    var scope by xdLink1(XdAccessScope, onTargetDelete = OnDeletePolicy.CASCADE)
}
