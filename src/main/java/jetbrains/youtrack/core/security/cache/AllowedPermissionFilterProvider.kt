/*
 * Returns a permission filter for a principal entity, possibly null.
 */
package jetbrains.youtrack.core.security.cache

import kotlinx.dnq.XdEntity

interface AllowedPermissionFilterProvider {
  fun getFilter(principal : XdEntity) : AllowedPermissionFilter?
}
