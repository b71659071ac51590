package jetbrains.youtrack.core.job

internal class DelayedJobNotSubmittedMessage(
  private val job: AbstractJob
) : () -> Any? {
  /**
   * Prints the whole job via toString, unlike the sibling messages that print only ids.
   */
  override fun invoke(): Any? =
    "Delayed job $job is not submitted as already in state ${job.state}"
}
