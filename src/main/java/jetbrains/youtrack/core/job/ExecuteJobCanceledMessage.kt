package jetbrains.youtrack.core.job

private class ExecuteJobCanceledMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask
) : () -> Any? {
  /**
   * The wording assumes the job was canceled before its execution began.
   */
  override fun invoke(): Any? = "Job ${task.job.id} has been canceled before execution"
}
