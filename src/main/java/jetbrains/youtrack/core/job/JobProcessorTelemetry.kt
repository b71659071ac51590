/*
 * Keeps three concurrent maps of jobs by id and four atomic counters for one processor.
 * trackSubmitted and trackDelayed install a state listener on the job. From then on each state
 * change moves the job between maps, records the latest pending or running time, or bumps a
 * counter. Readers get live views and sizes.
 */
package jetbrains.youtrack.core.job

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Follows the jobs of one processor from submission to their end: the delayed, pending and
 * running ones, and counters of what became of the others.
 */
class JobProcessorTelemetry<T : AbstractJob> {
    private val pendingJobs = ConcurrentHashMap<JobId, T>()
    private val runningJobs = ConcurrentHashMap<JobId, T>()
    private val delayedJobs = ConcurrentHashMap<JobId, DelayedJob<T>>()

    private val submitted = AtomicLong()
    private val completed = AtomicLong()
    private val failed = AtomicLong()
    private val canceled = AtomicLong()

    val submittedJobCount get() = submitted.get()
    val completedJobCount get() = completed.get()
    val failedJobCount get() = failed.get()
    val canceledJobCount get() = canceled.get()
    val pendingJobCount get() = pendingJobs.size
    val runningJobCount get() = runningJobs.size
    val delayedJobCount get() = delayedJobs.size
    /**
     * Takes the longest running time of the jobs still running, using 0 for a job with no start
     * time and 0 when none run; running jobs at 120 ms and 40 ms give 120.
     */
    val maxCurrentRunningTimeMs get() = runningJobs.values.maxOfOrNull { it.timing.runningTime()?.toMillis() ?: 0L } ?: 0L

    @Volatile
    var recentPendingTimeMs = 0L
        private set

    @Volatile
    var recentRunningTimeMs = 0L
        private set

    /**
     * Returns the live map itself, typed read-only, so later changes show through it.
     */
    fun getPendingJobs(): Map<JobId, T> = pendingJobs
    fun getRunningJobs(): Map<JobId, T> = runningJobs
    fun getDelayedJobs(): Map<JobId, DelayedJob<T>> = delayedJobs

    fun trackSubmitted(job: T) {
        // Replaces any listener set before, so a delayed job that is later submitted ends up with
        // one listener.
        job.onStateChanged = { _, to -> onStateChanged(job, to) }
        // A delayed job that is now submitted leaves the delayed map, so it sits in only one of
        // the two.
        delayedJobs.remove(job.id)
        pendingJobs[job.id] = job
        submitted.incrementAndGet()
    }

    fun trackDelayed(job: T, delay: JobDelay) {
        job.onStateChanged = { _, to -> onStateChanged(job, to) }
        delayedJobs[job.id] = DelayedJob(job, delay)
    }

    fun stopTracking(job: T) {
        delayedJobs.remove(job.id)
        pendingJobs.remove(job.id)
        runningJobs.remove(job.id)
    }

    private fun onStateChanged(job: T, to: JobState) {
        when (to) {
            JobState.RUNNING -> {
                // Pending time of the job that is now starting, or 0 if it was never marked as
                // submitted.
                recentPendingTimeMs = job.timing.pendingTime()?.toMillis() ?: 0L
                pendingJobs.remove(job.id)
                runningJobs[job.id] = job
            }
            // CANCELED below only bumps its counter; removing such a job from the maps is left to
            // stopTracking.
            JobState.COMPLETED, JobState.FAILED -> {
                recentRunningTimeMs = job.timing.runningTime()?.toMillis() ?: 0L
                runningJobs.remove(job.id)
                (if (to == JobState.COMPLETED) completed else failed).incrementAndGet()
            }
            JobState.CANCELED -> canceled.incrementAndGet()
            else -> {}
        }
    }

    data class DelayedJob<T>(val job: T, val delay: JobDelay)
}
