package jetbrains.youtrack.core.job

private class ComputeAndAddUniqueUpdate(
  private val job: AbstractJob,
  private val block: () -> Unit
) : (JobId, AbstractJob?) -> AbstractJob? {
  override fun invoke(id: JobId, existingJob: AbstractJob?): AbstractJob? {
    // A duplicate id throws IllegalStateException before block runs or the job is returned.
    check(existingJob == null) { "Job ${job.id} already exists" }
    block()
    return job
  }
}
