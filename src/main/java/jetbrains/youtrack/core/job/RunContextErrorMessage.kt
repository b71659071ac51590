package jetbrains.youtrack.core.job

private class RunContextErrorMessage(
  private val task: AbstractJobProcessor<*>.JobExecutionTask
) : () -> Any? {
  /**
   * Reports a failure to apply the job's context, not a failure of the job itself.
   */
  override fun invoke(): Any? = "Unable to apply context for job ${task.job.id} execution"
}
