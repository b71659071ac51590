package jetbrains.youtrack.core.job

private class CanceledJobMessage(
  private val jobId: JobId
) : () -> Any? {
  /**
   * Holds only the id, so no job instance is needed to build the text.
   */
  override fun invoke(): Any? = "Canceled job $jobId"
}
