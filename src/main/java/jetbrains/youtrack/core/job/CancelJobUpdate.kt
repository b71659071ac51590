package jetbrains.youtrack.core.job

import kotlin.jvm.internal.Ref

private class CancelJobUpdate(
  private val canceled: Ref.BooleanRef,
  private val processor: AbstractJobProcessor<*>,
  private val jobId: JobId
) : (JobId, AbstractJob) -> AbstractJob? {
  /**
   * The result goes into canceled so the caller can read it after this returns.
   */
  override fun invoke(id: JobId, job: AbstractJob): AbstractJob? {
    canceled.element = job.tryCancel()
    return if (canceled.element) {
      // cancel and remove from holders
      processor.schedules.remove(jobId)?.future?.cancel(false)
      processor.executions.remove(jobId)?.future?.cancel(false)
      processor.telemetry.stopTracking(job)
      null
    } else {
      job
    }
  }
}
