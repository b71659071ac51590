package jetbrains.youtrack.core.job

/**
 * A single object suffices because the text needs no per-call data.
 */
private object NoActiveJobsMessage : () -> Any? {
  override fun invoke(): Any? = "No active jobs to wait for"
}
