package jetbrains.youtrack.core.job

/**
 * Holds the task rather than its id, so the id is read only when the text is built.
 */
private class ExecuteJobStartedMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask,
  private val pendingTime: Long
) : () -> Any? {
  override fun invoke(): Any? =
    "Executing job ${task.job.id}, pending time: ${pendingTime}ms"
}
