package jetbrains.youtrack.core.job

private class ReplacedJobMessage(
  private val currentJob: AbstractJob,
  private val job: AbstractJob,
  private val group: JobExclusionGroup
) : () -> Any? {
  /**
   * Names the old and the new job ids together with their shared group.
   */
  override fun invoke(): Any? = "Replaced job ${currentJob.id} with new one ${job.id} in group ${group.id}"
}
