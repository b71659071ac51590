package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PrincipalManager
import jetbrains.youtrack.core.security.Security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

/** The plainest "principalManager": one server principal, a temporary one taking its place while set. */
class TestPrincipalManager : PrincipalManager {
    private var server: XdUser? = null
    private var temporary: XdUser? = null

    override fun setServerPrincipal(user: XdUser) { server = user }
    override fun setTemporaryServerPrincipal(user: XdUser?) { temporary = user }
    override fun unsetTemporaryServerPrincipal() = temporary.also { temporary = null }
    override fun unsetServerPrincipal() { server = null }
    override fun getPrincipal() = temporary ?: server
}

/** The plainest "security" for visibility: a user has a group when he is one of its users; nothing else is answered. */
class TestSecurity : Security {
    override fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>) = groups.toList().any { it.users.contains(user) }
    override fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>) = TODO()
    override fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean) = TODO()
    override fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean) = TODO()
    override fun getOrganizationsUnordered(user: XdUser, permission: Permission) = TODO()
    override fun hasPermission(user: XdUser, permission: Permission) = TODO()
    override fun hasPermissionInGlobalProject(user: XdUser, permission: Permission) = TODO()
    override fun hasPermission(user: XdUser, permission: Permission, project: XdProject) = TODO()
    override fun hasRole(user: XdUser, role: XdRole) = TODO()
    override fun hasRole(user: XdUser, project: XdProject, role: XdRole) = TODO()
    override fun getImplementationName(localized: Boolean) = TODO()
    override fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup) = TODO()
    override fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup) = TODO()
    override fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser) = TODO()
}
