/*
 * Declares the entry point for permission checks. A PermissionQuery is built from a user, a
 * handler or a group. The query is then tested against one permission within a project or an
 * organization, either of which may be null.
 */
package jetbrains.youtrack.core.security.cache

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission

interface PermissionCache {
  fun user(user : XdUser) : PermissionQuery
  fun user(handler : Handler) : PermissionQuery
  fun group(group : XdUserGroup) : PermissionQuery
  fun hasPermission(query : PermissionQuery, permission : Permission, project : XdProject?) : Boolean
  fun hasPermission(query : PermissionQuery, permission: Permission, organization : XdOrganization?) : Boolean
  fun init()
}
