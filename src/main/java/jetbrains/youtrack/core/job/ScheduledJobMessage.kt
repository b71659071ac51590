package jetbrains.youtrack.core.job

private class ScheduledJobMessage(
  private val job: AbstractJob,
  private val delay: JobDelay
) : () -> Any? {
  /**
   * Reports the time until submission to the pool, not until the job runs.
   */
  override fun invoke(): Any? =
    "Scheduled job ${job.id} to be submitted in ${delay.toHumanString()}"
}
