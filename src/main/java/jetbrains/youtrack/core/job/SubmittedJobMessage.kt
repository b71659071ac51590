package jetbrains.youtrack.core.job

private class SubmittedJobMessage(private val job: AbstractJob) : () -> Any? {
  /**
   * The text is built only when this function is invoked.
   */
  override fun invoke(): Any? {
    return "Submitted job ${job.id}"
  }
}
