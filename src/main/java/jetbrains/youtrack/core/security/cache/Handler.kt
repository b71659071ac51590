/*
 * Exposes a principal's user type, group, role and restricted helpdesk project ids.
 */
package jetbrains.youtrack.core.security.cache

interface Handler {
  fun getUserType() : Long?
  fun getGroups() : Array<Long>
  fun getAssignedRoleIDs() : Array<Long>
  fun getRestrictedHelpdeskProjectIds() : Array<Long>
}
