package jetbrains.youtrack.core.job

import java.time.Duration

/**
 * Runs submitted jobs on a thread pool, at once or after a delay; an exclusive submission cancels
 * the job that held the group before and returns it.
 */
interface JobProcessor<T : AbstractJob> {
    fun submit(job: T)
    fun submitExclusively(job: T, group: JobExclusionGroup): T?
    fun submitDelayed(job: T, delay: JobDelay)
    fun submitDelayedExclusively(job: T, delay: JobDelay, group: JobExclusionGroup): T?
    fun cancel(jobId: JobId): Boolean
    fun cancelAll()
    fun getJob(jobId: JobId): T?
    fun waitFor(jobId: JobId, timeout: Duration)
    fun waitForAll(timeout: Duration)
}
