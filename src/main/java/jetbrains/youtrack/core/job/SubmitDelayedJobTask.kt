package jetbrains.youtrack.core.job

private class SubmitDelayedJobTask<T : AbstractJob>(
  private val job: T,
  private val processor: AbstractJobProcessor<T>,
  private val group: JobExclusionGroup
) : () -> Unit {
  override fun invoke() {
    // Jobs that left DELAYED during the wait are only traced, never submitted.
    if (job.state == JobState.DELAYED) {
      processor.doSubmit(job, group)
    } else {
      processor.logger.trace(DelayedJobNotSubmittedMessage(job))
    }
  }
}
