/*
 * Persistent entity registered under the name Organization. Its four links each hold any number of
 * projects, users or user groups, and each link is paired with a property on the other entity.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

class XdOrganization(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdOrganization>("Organization", TransientStoreContainer)

    /**
     * Each link names the property on the other side, so the two sides of the pairing stay in
     * step.
     */
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject::organization)
    val ownUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser::ownOrganizations)
    val transitiveUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser::transitiveOrganizations)
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::organizations)
}
