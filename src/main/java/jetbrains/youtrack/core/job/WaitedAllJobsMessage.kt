package jetbrains.youtrack.core.job

import java.time.Duration
import jetbrains.youtrack.core.util.time.toHumanString

private class WaitedAllJobsMessage(
  private val elapsedForDelayed: Duration,
  private val elapsedForPending: Duration
) : () -> Any? {
  override fun invoke(): Any? {
    // The total is the sum of both waits, e.g. 2s delayed plus 3s pending gives 5s.
    val elapsed = elapsedForDelayed + elapsedForPending
    return "Waited all jobs for ${elapsed.toHumanString()}"
  }
}
