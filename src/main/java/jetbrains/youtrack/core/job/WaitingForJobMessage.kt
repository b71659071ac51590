package jetbrains.youtrack.core.job

import java.time.Duration
import jetbrains.youtrack.core.util.time.toHumanString

private class WaitingForJobMessage(
  private val timeout: Duration,
  private val jobId: JobId
) : () -> Any? {
  /**
   * The timeout is shown through toHumanString rather than as raw Duration text.
   */
  override fun invoke(): Any? = "Waiting ${timeout.toHumanString()} for job $jobId"
}
