package jetbrains.youtrack.core.job

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit.MILLISECONDS

import jetbrains.youtrack.core.job.context.ExecutionContext
import jetbrains.youtrack.core.job.jmx.JobProcessorMBean
import jetbrains.youtrack.core.job.priority.JobPriority
import jetbrains.youtrack.core.job.priority.PriorityRunnable
import jetbrains.youtrack.core.job.report.JobProcessorReporter
import jetbrains.youtrack.core.job.report.Reportable
import jetbrains.youtrack.core.job.report.jmx.JobProcessorReporting
import jetbrains.youtrack.core.util.concurrent.DaemonScheduledExecutor
import jetbrains.youtrack.core.util.concurrent.awaitFuture
import jetbrains.youtrack.core.util.logging.LogContext
import jetbrains.youtrack.core.util.logging.Logging

import mu.KLogger

import org.springframework.beans.factory.DisposableBean
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedMetric
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.support.MetricType.COUNTER
import org.springframework.jmx.support.MetricType.GAUGE

@Reportable
abstract class AbstractJobProcessor<T : AbstractJob> private constructor(
    private val threadPool: JobThreadPool,
    private val telemetry: JobProcessorTelemetry<T>,
    private val reporter: JobProcessorReporter
) : JobProcessor<T>, JobProcessorMBean, JobProcessorReporting, DisposableBean {

    /**
     * Every processor gets its own telemetry and reporter; the primary constructor stays private.
     */
    constructor(threadPool: JobThreadPool) : this(threadPool, JobProcessorTelemetry(), JobProcessorReporter())

    protected val logger: KLogger = Logging.forAbstractClassWithSubclass(AbstractLocalJobProcessor::class.java, javaClass)

    init {
        // Log lines from the reporter carry the "system" user rather than the creating caller.
        reporter.init(telemetry, logger, LogContext.capture().withUsername("system"))
    }

    companion object {
        /**
         * Shared by every processor instance; it only hands delayed jobs to each processor's own
         * thread pool.
         */
        private val scheduler = DaemonScheduledExecutor("job-global-scheduler")
        private const val MAX_JOBS_TO_PRINT_ON_WAITING_TIMEOUT = 10
    }

    private val jobs = ConcurrentHashMap<JobId, T>()

    private val executions = ConcurrentHashMap<JobId, JobExecution<T>>()

    private val schedules = ConcurrentHashMap<JobId, JobSchedule<T>>()

    private val exclusionGroups = ConcurrentHashMap<JobExclusionGroup, T>()

    @ManagedMetric(description = "Number of canceled jobs", metricType = COUNTER)
    override fun getCanceledJobCount() = telemetry.canceledJobCount

    @ManagedMetric(description = "Number of successfully completed jobs", metricType = COUNTER)
    override fun getCompletedJobCount() = telemetry.completedJobCount

    @ManagedMetric(description = "Number of delayed jobs", metricType = GAUGE)
    override fun getDelayedJobCount() = telemetry.delayedJobCount

    @ManagedMetric(description = "Number of failed jobs", metricType = COUNTER)
    override fun getFailedJobCount() = telemetry.failedJobCount

    @ManagedMetric(description = "Max running time across all currently executing jobs", metricType = GAUGE)
    override fun getMaxCurrentRunningTimeMs() = telemetry.maxCurrentRunningTimeMs

    @ManagedMetric(description = "Number of pending jobs waiting in queue for execution", metricType = GAUGE)
    override fun getPendingJobCount() = telemetry.pendingJobCount

    @ManagedMetric(description = "Pending time of the last started job", metricType = GAUGE)
    override fun getRecentPendingTimeMs() = telemetry.recentPendingTimeMs

    @ManagedMetric(description = "Running time of the last completed job", metricType = GAUGE)
    override fun getRecentRunningTimeMs() = telemetry.recentRunningTimeMs

    @ManagedMetric(description = "Number of running jobs", metricType = GAUGE)
    override fun getRunningJobCount() = telemetry.runningJobCount

    @ManagedMetric(description = "Number of jobs submitted", metricType = COUNTER)
    override fun getSubmittedJobCount() = telemetry.submittedJobCount

    @ManagedOperation
    override fun disableReportingInLog() {
        reporter.disableReportingInLog()
    }

    @ManagedOperation(description = "Enable reporting current jobs in log with specified interval in seconds")
    override fun enableReportingInLog(intervalSec: Long) {
        reporter.enableReportingInLog(intervalSec)
    }

    @ManagedAttribute
    override fun isReportingInLogEnabled() = reporter.isReportingInLogEnabled()

    @ManagedOperation(description = "List of delayed jobs")
    override fun printDelayedJobs(): String {
        return reporter.printDelayedJobs()
    }

    @ManagedOperation(description = "List of pending jobs sorted by pending time descending")
    override fun printPendingJobs(limit: Int): String {
        return reporter.printPendingJobs(limit)
    }

    @ManagedOperation(description = "List of running jobs sorted by running time descending")
    override fun printRunningJobs(limit: Int): String {
        return reporter.printRunningJobs(limit)
    }

    override fun submit(job: T) {
        submitUnique(job)
    }

    override fun submitExclusively(job: T, group: JobExclusionGroup): T? {
        submitUnique(job, group)
        return tryReplaceExistingJob(job, group)
    }

    private fun submitUnique(job: T, group: JobExclusionGroup? = null) {
        computeAndAddUnique(job) {
            ensureInvariants(job)
            doSubmit(job, group)
        }
    }

    override fun submitDelayed(job: T, delay: JobDelay) {
        submitDelayedUnique(job, delay)
    }

    override fun submitDelayedExclusively(job: T, delay: JobDelay, group: JobExclusionGroup): T? {
        submitDelayedUnique(job, delay, group)
        return tryReplaceExistingJob(job, group)
    }

    private fun submitDelayedUnique(job: T, delay: JobDelay, group: JobExclusionGroup? = null) {
        computeAndAddUnique(job) {
            ensureInvariants(job)
            doSubmitDelayed(job, delay, group)
        }
    }

    private fun ensureInvariants(job: T) {
        ensureNotShutdown(threadPool)
        ensureNew(job)
    }

    private fun ensureNotShutdown(executor: ExecutorService) {
        // Both a shut-down and a terminated pool reject new jobs.
        if (!executor.isShutdown && !executor.isTerminated) {
            return
        }
        throw RejectedExecutionException("Thread pool already shutdown")
    }

    private fun ensureNew(job: T) {
        // Only NEW jobs are accepted, so a job object can never be submitted twice, even after it
        // finished.
        if (job.state != JobState.NEW) {
            throw IllegalArgumentException("Unable to submit job ${job.id}:" +
                    " expected state is ${JobState.NEW}, but was in ${job.state}")
        }
    }

    // Registers the job under its id, running the block atomically with the registration
    private fun computeAndAddUnique(job: T, block: () -> Unit) {
        // Runs inside compute, so a second submit with the same id throws before anything is
        // scheduled. If the block throws (pool shut down, job not NEW), the exception leaves
        // compute and no mapping is stored.
        jobs.compute(job.id) { _, oldJob ->
            if (oldJob != null) {
                throw IllegalArgumentException("Job ${job.id} has already been submitted")
            }
            block()
            job
        }
    }

    private fun doSubmit(job: T, group: JobExclusionGroup? = null) {
        // Any previous execution for this id is replaced without being looked at.
        executions.compute(job.id) { _, oldExecution ->
            JobExecution(
                job, threadPool.submitTask(
                    JobExecutionTask(job, group)
                )
            )
        }
        logger.trace { "Submit job ${job.id} for further execution" }
    }

    private fun doSubmitDelayed(job: T, delay: JobDelay, group: JobExclusionGroup? = null) {
        schedules.compute(job.id) { _, oldSchedule ->
            JobSchedule(job, scheduleJob(job, delay, group), delay)
        }
        logger.trace { "Postpone job ${job.id} for $delay" }
    }

    private fun scheduleJob(job: T, delay: JobDelay, group: JobExclusionGroup?): ScheduledFuture<*> {
        // Captured on the submitting thread and applied on the scheduler thread, so the job is
        // handed to the pool with the submitter's context.
        val context = captureSchedulingContext()
        return scheduler.schedule({
            try {
                context.apply {
                    threadPool.submitTask(JobExecutionTask(job, group))
                }
            } catch (e: Throwable) {
                logger.error(e) { "Failed to submit job ${job.id} for execution" }
            } finally {
                // Removed whether the hand-off succeeded or threw, so a failed hand-off never
                // stays listed as delayed.
                schedules.remove(job.id)
            }
        }, delay.toDuration().toMillis(), MILLISECONDS)
    }

    internal abstract fun captureSchedulingContext(): ExecutionContext

    // Makes the job the current one of the group, canceling the job that held the group before
    private fun tryReplaceExistingJob(job: T, group: JobExclusionGroup): T? {
        var replacedJob: T? = null
        exclusionGroups.compute(group) { _, currentJob ->
            if (currentJob != null) {
                // Calls jobs.computeIfPresent from inside exclusionGroups.compute, so the
                // exclusion-group lock is held while the job's cancel runs.
                val canceled = doCancel(currentJob.id)

                if (canceled) {
                    replacedJob = currentJob
                    logger.trace { "Canceled existing job ${currentJob.id} that belongs to group $group before submitting ${job.id}" }
                } else {
                    logger.warn { "Failed to cancel existing job ${currentJob.id} that belongs to group $group before submitting ${job.id}" }
                }
            }

            job
        }

        return replacedJob
    }

    private fun cleanUpExclusionGroup(job: T, group: JobExclusionGroup) {
        // Clears the group only while it still holds this job, so a job that replaced it keeps the
        // group when the older task finishes.
        exclusionGroups.compute(group) { _, currentJob ->
            if (currentJob == job) {
                return@compute null
            }

            currentJob
        }
    }

    override fun cancel(jobId: JobId): Boolean {
        val canceled = doCancel(jobId)
        if (canceled) {
            logger.trace { "Cancel job $jobId" }
        }
        return canceled
    }

    override fun cancelAll() {
        logger.trace { "Cancelling all ${schedules.size} delayed and ${executions.size} pending jobs" }
        // Iteration is weakly consistent: jobs added during the loop may or may not be canceled,
        // and per-job results are ignored.
        jobs.forEach { (jobId, _) ->
            doCancel(jobId)
        }
    }

    private fun doCancel(jobId: JobId): Boolean {
        var canceled = false

        // Cancel runs inside computeIfPresent, serialized with registration and removal of the
        // same id. An unknown id returns false. Returning the job keeps the mapping; the task
        // removes it later.
        jobs.computeIfPresent(jobId) { _, job ->
            job.apply {
                canceled = cancel()
            }
        }

        return canceled
    }

    override fun getJob(jobId: JobId): T? {
        return jobs[jobId]
    }

    override fun waitFor(jobId: JobId, timeout: Duration) {
        logger.trace { "Wait for job $jobId to be processed at most $timeout" }
        // Looked up lazily, so the message shows the job itself while it is still registered and
        // the bare id otherwise.
        val message = { "Job ${jobs[jobId] ?: jobId} has not been processed in $timeout" }
        // One budget covers both phases: with a 10s timeout and 3s spent on the schedule, the
        // execution wait gets 7s.
        var elapsed = Duration.ZERO
        schedules[jobId]?.future?.let { future ->
            elapsed = awaitFuture(timeout)
                .withTimeoutMessage(message)
                .untilDone(future)
        }
        executions[jobId]?.future?.let { future ->
            awaitFuture(timeout - elapsed)
                .withTimeoutMessage(message)
                .untilDone(future)
        }
    }

    override fun waitForAll(timeout: Duration) {
        if (jobs.isEmpty()) {
            logger.trace { "No jobs to wait for" }
            return
        }

        val elapsedForDelayed = waitForDelayedJobs(timeout)
        // Same shared budget as waitFor: time spent on delayed jobs is subtracted before waiting
        // on pending and running ones.
        val elapsedForPending = waitForPendingAndRunningJobs(timeout - elapsedForDelayed)

        logger.trace { "Jobs waiting: $elapsedForDelayed delayed, $elapsedForPending pending" }
    }

    private fun waitForDelayedJobs(timeout: Duration): Duration {
        val jobFutures = schedules.values
            .filterNot { it.job.isDaemon }

        if (jobFutures.isNotEmpty()) {
            logger.trace { "Wait for ${jobFutures.size} delayed jobs at most $timeout" }

            return awaitFuture(timeout)
                .withTimeoutMessage {
                    "Not all ${jobFutures.size} delayed jobs have been completed in $timeout: " +
                            jobFutures.take(MAX_JOBS_TO_PRINT_ON_WAITING_TIMEOUT).joinToString { it.job.id.toString() }
                }
                .untilAllDone(jobFutures.map { it.future })
        }

        return Duration.ZERO
    }

    private fun waitForPendingAndRunningJobs(timeout: Duration): Duration {
        val jobFutures = executions.values
            .filterNot { it.job.isDaemon }

        if (jobFutures.isNotEmpty()) {
            logger.trace { "Wait for ${jobFutures.size} pending jobs at most $timeout" }

            return awaitFuture(timeout)
                .withTimeoutMessage {
                    "Not all ${jobFutures.size} pending jobs have been completed in $timeout: " +
                            jobFutures.take(MAX_JOBS_TO_PRINT_ON_WAITING_TIMEOUT).joinToString { it.job.id.toString() }
                }
                .untilAllDone(jobFutures.map { it.future })
        }

        return Duration.ZERO
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(theadPool=$threadPool)"
    }

    override fun destroy() {
        disableReportingInLog()
    }

    private inner class JobExecutionTask(val job: T, val group: JobExclusionGroup? = null) : PriorityRunnable {
        /**
         * Taken from the job once, when the task is created.
         */
        override val priority: JobPriority = job.priority
        private val context: ExecutionContext = job.context

        override fun run() {
            // Catches Throwable so a failure in the context or the job never escapes to the pool
            // thread.
            try {
                context.apply {
                    runInContext()
                }
            } catch (e: Throwable) {
                logger.error(e) { "Failed to run task for job with priority $priority" }
            }
        }

        fun runInContext() {
            try {
                // A canceled job is skipped but still passes through the finally cleanup below.
                if (job.state == JobState.CANCELED) {
                    return
                }

                executeJob()
            } catch (e: Throwable) {
                logger.error(e) { "Failed to execute task for job with priority $priority" }
            } finally {
                // Cleanup runs in finally for executed, failed and canceled jobs alike, so a job
                // canceled while queued leaves the registries only when its task is picked up.
                executions.remove(job.id)
                jobs.remove(job.id)

                if (group != null) {
                    cleanUpExclusionGroup(job, group)
                }
            }
        }

        private fun executeJob() {
            // -1 stands for an unknown pending time.
            val pendingTime = job.timing.pendingTime()?.toMillis() ?: -1L

            logger.trace { "Try to execute job ${job.id} with priority $priority that was pending for ${pendingTime}ms" }

            // Set before tryExecute so the running thread is known while the job executes.
            job.executingThread = Thread.currentThread()
            val executed = job.tryExecute()

            // tryExecute returning false means the job did not run; a FAILED state is only
            // possible after it ran.
            if (executed) {
                if (job.state == JobState.FAILED) {
                    logger.error(job.executionError) { "Failed to execute job ${job.id}" }
                }

                val runningTime = job.timing.runningTime()?.toMillis() ?: -1L

                logger.trace { "Execute job ${job.id} with priority $priority that was pending for ${pendingTime}ms and was running for ${runningTime}ms" }
            } else {
                logger.trace { "Job ${job.id} with priority $priority that was pending for ${pendingTime}ms has not been executed" }
            }
        }
    }

    private data class JobExecution<T>(val job: T, val future: Future<*>)
    private data class JobSchedule<T>(val job: T, val future: ScheduledFuture<*>, val delay: JobDelay)
}
