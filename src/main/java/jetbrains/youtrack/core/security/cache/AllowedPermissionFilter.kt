/*
 * Declares a yes/no check on whether a permission id is allowed.
 */
package jetbrains.youtrack.core.security.cache

interface AllowedPermissionFilter {
  fun isPermissionAllowed(permissionId : Long) : Boolean
}
