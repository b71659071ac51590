package jetbrains.youtrack.core.job

private class ExecuteJobFailedMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask
) : () -> Any? {
  /**
   * Prints "null" as the message when the job has no recorded execution error.
   */
  override fun invoke(): Any? = "Job ${task.job.id} failed with error: ${task.job.executionError?.localizedMessage}"
}
