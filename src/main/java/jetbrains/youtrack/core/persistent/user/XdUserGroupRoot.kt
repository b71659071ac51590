/*
 * Declares a singleton entity in the transient store that owns top-level user groups through the
 * roots link. When the singleton is created, it also creates the all-users group and attaches it
 * as a child.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdChildren0_N

class XdUserGroupRoot(entity: Entity) : XdEntity(entity) {

    companion object : XdSingletonEntityType<XdUserGroupRoot>("UserGroupRoot", TransientStoreContainer) {

        override fun XdUserGroupRoot.initSingleton() {

            XdUserGroup.newAllUsersGroup(XdUserGroup.getAllUsersGroupInLocale()).apply {
                // Setting root is the inverse side of roots, so this group joins the singleton's
                // roots.
                this.root = this@initSingleton
            }

        }

        /**
         * Yields a query holding only the all-users group.
         */
        val allUserGroups: XdQuery<XdUserGroup>
            get() = queryOf(XdUserGroup, xdAllUsersGroup)
    }

    val roots: XdMutableQuery<XdUserGroup> by xdChildren0_N(XdUserGroup::root)
}
