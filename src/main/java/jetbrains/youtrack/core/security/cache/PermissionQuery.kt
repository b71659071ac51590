/*
 * Declares a chainable permission query. Its narrowing methods, for a permission, a role, a
 * project, an organization or the global project, each return another PermissionQuery. Its
 * terminal methods answer access checks or return id sets of accessible projects and organizations
 * and of granted roles and permissions.
 */
package jetbrains.youtrack.core.security.cache

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission

interface PermissionQuery {
  fun canAccess() : Boolean
  fun canAccessGlobal() : Boolean
  fun getAccessibleProjects() : Set<Long>
  fun contains(that : PermissionQuery) : Boolean
  fun clone() : PermissionQuery
  fun withPermission(permission : Permission) : PermissionQuery
  fun withRole(role : XdRole) : PermissionQuery
  fun toProject(project : XdProject?) : PermissionQuery
  fun toOrganization(organization : XdOrganization?) : PermissionQuery
  fun toGlobalProject() : PermissionQuery
  fun getAccessibleOrganizationsUnordered() : Set<Long>
  fun getAccessibleProjectsUnordered() : Set<Long>
  fun getGrantedRoles() : Set<Long>
  fun getGrantedRolesUnordered() : Set<Long>
  fun getGrantedPermissions() : Set<Long>
  fun getGrantedPermissionsUnordered() : Set<Long>
}
