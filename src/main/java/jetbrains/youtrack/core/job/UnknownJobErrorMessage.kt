package jetbrains.youtrack.core.job

private class UnknownJobErrorMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask
) : () -> Any? {
  /**
   * Includes only the job id; the causing error is not part of this text.
   */
  override fun invoke(): Any? = "Unknown error while execution job ${task.job.id}"
}
