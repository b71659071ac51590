package jetbrains.youtrack.core.job

private class SubmitJobUpdate<T : AbstractJob>(
  private val job: T,
  private val processor: AbstractJobProcessor<T>,
  private val group: JobExclusionGroup
) : (JobId, AbstractJobProcessor.JobExecution<*>?) -> AbstractJobProcessor.JobExecution<*>? {
  override fun invoke(id: JobId, execution: AbstractJobProcessor.JobExecution<*>?): AbstractJobProcessor.JobExecution<*>? {
    // State and tracking are set before submit, since the task may start at once.
    job.pending()
    processor.telemetry.trackSubmitted(job)
    val task = processor.JobExecutionTask(job, group)
    var submitted = false
    try {
      val future = processor.threadPool.submit(task)
      val execution = AbstractJobProcessor.JobExecution(job, future)
      submitted = true
      return execution
    } finally {
      // Undo tracking if submit throws, e.g. on rejection; the exception still propagates.
      if (!submitted) {
        processor.telemetry.stopTracking(job)
      }
    }
  }
}
