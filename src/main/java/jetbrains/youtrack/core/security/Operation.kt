package jetbrains.youtrack.core.security

/**
 * Do not use deprecated operations
 */
enum class Operation {
  /**
   * isRead treats READ_BASIC and READ alike. UPDATE and DELETE are not reads.
   */
  READ_BASIC,
  READ,
  UPDATE,
  @Suppress("DEPRECATION")
  @Deprecated("use database cascade constraints")
  DELETE
}
