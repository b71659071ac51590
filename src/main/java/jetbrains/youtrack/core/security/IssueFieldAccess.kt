/*
 * Two-valued enum marking an issue field as public or private.
 */
package jetbrains.youtrack.core.security

enum class IssueFieldAccess {
  PUBLIC,
  PRIVATE
}
