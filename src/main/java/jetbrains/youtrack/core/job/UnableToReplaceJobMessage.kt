package jetbrains.youtrack.core.job

private class UnableToReplaceJobMessage(
  private val currentJob: AbstractJob,
  private val job: AbstractJob,
  private val group: JobExclusionGroup
) : () -> Any? {
  override fun invoke(): Any? {
    // Shows the previous job's state as read when the message is built.
    return "Unable to replace previous job ${currentJob.id}" +
           "(status=${currentJob.state}) with ${job.id} in group ${group.id}. "
  }
}
