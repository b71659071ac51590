package jetbrains.youtrack.core.job

private class RunInContextTask(
  private val task: AbstractJobProcessor<*>.JobExecutionTask
) : () -> Unit {
  /**
   * Delegates to the task so it can be passed where a plain function is expected.
   */
  override fun invoke() {
    task.runInContext()
  }
}
