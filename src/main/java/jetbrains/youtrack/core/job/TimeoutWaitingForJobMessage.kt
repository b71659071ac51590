package jetbrains.youtrack.core.job

import java.time.Duration
import jetbrains.youtrack.core.util.time.toHumanString

private class TimeoutWaitingForJobMessage(
  private val timeout: Duration,
  private val processor: AbstractJobProcessor<*>,
  private val jobId: JobId
) : () -> String {
  /**
   * Looks the job up when invoked, so the output reflects that moment, not the timeout.
   */
  override fun invoke(): String =
    "Timeout (${timeout.toHumanString()}) while waiting for job ${processor.getJob(jobId)}"
}
