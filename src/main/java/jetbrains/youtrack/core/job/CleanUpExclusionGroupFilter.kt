package jetbrains.youtrack.core.job

private class CleanUpExclusionGroupFilter(
  private val job: AbstractJob
) : (JobExclusionGroup, AbstractJob?) -> AbstractJob? {
  /**
   * Clears the group's entry only while it still holds this job; any other job stays.
   */
  override fun invoke(group: JobExclusionGroup, currentJob: AbstractJob?): AbstractJob? =
    if (currentJob == job) null else currentJob
}
