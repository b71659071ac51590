package jetbrains.youtrack.core.job

private class UnableToSubmitDelayedJobMessage(
  private val job: AbstractJob
) : () -> Any? {
  /**
   * Includes only the job id; neither the cause nor the state is part of the text.
   */
  override fun invoke(): Any? = "Unable to submit delayed job ${job.id}"
}
