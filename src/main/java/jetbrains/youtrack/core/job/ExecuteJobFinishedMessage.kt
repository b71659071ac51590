package jetbrains.youtrack.core.job

private class ExecuteJobFinishedMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask,
  private val pendingTime: Long,
  private val runningTime: Long
) : () -> Any? {
  override fun invoke(): Any? {
    // Job state is read when the message is invoked, not when it is constructed.
    return "Finished job ${task.job.id} in state: ${task.job.state}, pending time: ${pendingTime}ms, running time: ${runningTime}ms"
  }
}
