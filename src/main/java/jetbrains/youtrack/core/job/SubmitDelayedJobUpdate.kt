package jetbrains.youtrack.core.job

private class SubmitDelayedJobUpdate<T : AbstractJob>(
  private val job: T,
  private val processor: AbstractJobProcessor<T>,
  private val delay: JobDelay,
  private val group: JobExclusionGroup
) : (JobId, AbstractJobProcessor.JobSchedule<*>?) -> AbstractJobProcessor.JobSchedule<*>? {
  override fun invoke(id: JobId, schedule: AbstractJobProcessor.JobSchedule<*>?): AbstractJobProcessor.JobSchedule<*>? {
    // The job is marked DELAYED first; the scheduled task submits it only while still DELAYED.
    job.delayed()
    processor.telemetry.trackDelayed(job, delay)
    var submitted = false
    try {
      val future = processor.scheduleJob(job, delay, group)
      val jobSchedule = AbstractJobProcessor.JobSchedule(job, future, delay)
      submitted = true
      return jobSchedule
    } finally {
      // Stop tracking if scheduling throws; the exception still reaches the caller.
      if (!submitted) {
        processor.telemetry.stopTracking(job)
      }
    }
  }
}
