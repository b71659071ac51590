/*
 * Runs jobs on a thread pool, either at once or after a delay, and tracks each job by id in
 * concurrent maps from submission until its task ends or it is canceled. A submit first registers
 * the job in jobs, which rejects duplicate ids, then checks the pool and job state, marks the job
 * pending and queues a JobExecutionTask. A delayed submit records a schedule on one scheduler
 * shared by all processors, and when the delay fires that scheduler hands the job to the pool if
 * the job is still DELAYED. Exclusive submits keep one current job per group and cancel the one it
 * replaces, and each task's finally block clears executions, jobs and its group entry. Telemetry
 * is updated along these paths and exposed through JMX getters and the reporter, while waitFor and
 * waitForAll block on the stored futures within one timeout budget.
 */
package jetbrains.youtrack.core.job

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.atomic.AtomicBoolean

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
import jetbrains.youtrack.core.util.time.toHumanString

import mu.KLogger

import org.springframework.beans.factory.DisposableBean
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedMetric
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.support.MetricType.COUNTER
import org.springframework.jmx.support.MetricType.GAUGE

/**
 * Subclasses supply only captureSchedulingContext; the telemetry object is written by the submit
 * and cancel paths and read by the JMX getters and the reporter.
 */
@Reportable
abstract class AbstractJobProcessor<T : AbstractJob> private constructor(
    private val threadPool: JobThreadPool,
    private val telemetry: JobProcessorTelemetry<T>,
    private val reporter: JobProcessorReporter
) : JobProcessor<T>, JobProcessorMBean, JobProcessorReporting, DisposableBean {

    /**
     * Each processor built this way gets its own telemetry and reporter, while the thread pool is
     * supplied from outside.
     */
    constructor(threadPool: JobThreadPool) : this(threadPool, JobProcessorTelemetry(), JobProcessorReporter())

    /**
     * Passing javaClass hands the runtime subclass to the logger factory, not the abstract class
     * alone.
     */
    protected val logger: KLogger = Logging.forAbstractClassWithSubclass(AbstractJobProcessor::class.java, javaClass)

    init {
        // Must stay below the logger declaration: Kotlin runs property initializers and init
        // blocks in source order, so logger would still be null here otherwise.
        reporter.init(telemetry, logger, LogContext.capture().withUsername("system"))
    }

    companion object {
        /**
         * Declared in the companion, so one scheduler serves the delays of every processor
         * instance; it only runs the hand-off to the pool, and the jobs themselves run on
         * threadPool.
         */
        private val scheduler = DaemonScheduledExecutor("job-global-scheduler")
        /**
         * Caps the ids listed in a waitForAll timeout message, e.g. 25 unfinished jobs print only
         * the first 10.
         */
        private const val MAX_JOBS_TO_PRINT_ON_WAITING_TIMEOUT = 10
    }

    /**
     * Holds every job from registration until its task finishes or it is canceled; duplicate-id
     * checks, getJob and cancelAll all go through this map.
     */
    private val jobs = ConcurrentHashMap<JobId, T>()

    /**
     * Jobs handed to the thread pool, queued or running, with their futures; an entry leaves when
     * its task ends or the job is canceled.
     */
    private val executions = ConcurrentHashMap<JobId, JobExecution<T>>()

    /**
     * Delayed jobs whose delay has not yet fired; the scheduler removes the entry after the
     * hand-off attempt, whether it succeeded or not.
     */
    private val schedules = ConcurrentHashMap<JobId, JobSchedule<T>>()

    /**
     * Current job per exclusion group, set by the exclusive submits and cleared by a finishing
     * task only while that task's job is still the current one.
     */
    private val exclusionGroups = ConcurrentHashMap<JobExclusionGroup, T>()

    /**
     * The getters below read telemetry at the moment of the JMX call; the metric types are only
     * declared for JMX clients.
     */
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
        // Log reporting is delegated to the reporter, which init bound to this processor's
        // telemetry and logger.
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
        // Throws IllegalStateException for an id already registered, RejectedExecutionException
        // once the pool is shut down, and IllegalArgumentException for a job not in NEW state.
        submitUnique(job)
    }

    override fun submitExclusively(job: T, group: JobExclusionGroup): T? {
        // The job is queued first and only then made current in the group; the result is the
        // previous group job if this call canceled it, else null.
        submitUnique(job, group)
        return tryReplaceExistingJob(job, group)
    }

    private fun submitUnique(job: T, group: JobExclusionGroup? = null) {
        // The duplicate check runs before ensureInvariants, so a reused id fails with
        // IllegalStateException even when the pool is already shut down.
        computeAndAddUnique(job) {
            ensureInvariants(job)
            doSubmit(job, group)
        }
    }

    override fun submitDelayed(job: T, delay: JobDelay) {
        submitDelayedUnique(job, delay)
    }

    override fun submitDelayedExclusively(job: T, delay: JobDelay, group: JobExclusionGroup): T? {
        // Same contract as submitExclusively; the replaced job may be delayed or pending, since
        // doCancel clears both schedules and executions.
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
        // Both checks run inside jobs.compute, so when either throws no entry is left in jobs.
        ensureNotShutdown(threadPool)
        ensureNew(job)
    }

    private fun ensureNotShutdown(executor: ExecutorService) {
        // Either flag counts as closed, so a pool that is shut down but still draining its queue
        // rejects new jobs too.
        if (!executor.isShutdown && !executor.isTerminated) {
            return
        }
        throw RejectedExecutionException("Thread pool already shutdown")
    }

    private fun ensureNew(job: T) {
        if (job.state != JobState.NEW) {
            throw IllegalArgumentException("Unable to submit job ${job.id}:" +
                    " expected state is ${JobState.NEW}, but was in ${job.state}")
        }
    }

    // Registers the job under its id, running the block atomically with the registration
    private fun computeAndAddUnique(job: T, block: () -> Unit) {
        // If the block throws, ConcurrentHashMap.compute rethrows and leaves the map unchanged, so
        // a failed submit never leaves the job registered.
        jobs.compute(job.id, ComputeAndAddUniqueUpdate(job, block))
    }

    private class ComputeAndAddUniqueUpdate<T : AbstractJob>(
        private val job: T,
        private val block: () -> Unit
    ) : (JobId, T?) -> T? {
        override fun invoke(id: JobId, existingJob: T?): T? {
            // A second submit with the same id throws here, before any state change, telemetry
            // update or queuing.
            check(existingJob == null) { "Job ${job.id} already exists" }
            block()
            return job
        }
    }

    private fun doSubmit(job: T, group: JobExclusionGroup? = null) {
        // For a direct submit this runs nested in the jobs.compute for the id; when a delay fires
        // it runs on its own from SubmitDelayedJobTask.
        executions.compute(job.id, SubmitJobUpdate(job, this, group))
        logger.trace(SubmittedJobMessage(job))
    }

    private class SubmitJobUpdate<T : AbstractJob>(
        private val job: T,
        private val processor: AbstractJobProcessor<T>,
        private val group: JobExclusionGroup?
    ) : (JobId, JobExecution<T>?) -> JobExecution<T>? {
        override fun invoke(id: JobId, execution: JobExecution<T>?): JobExecution<T>? {
            // Marked pending and tracked before the pool sees the task, so a task that starts at
            // once already finds the job pending.
            job.pending()
            processor.telemetry.trackSubmitted(job)
            val task = processor.JobExecutionTask(job, group)
            // If submitTask throws, e.g. on rejection, finally undoes the telemetry tracking and
            // the exception leaves executions unchanged; any existing entry for the id is simply
            // overwritten on success.
            var submitted = false
            try {
                val future = processor.threadPool.submitTask(task)
                val newExecution = JobExecution(job, future)
                submitted = true
                return newExecution
            } finally {
                if (!submitted) {
                    processor.telemetry.stopTracking(job)
                }
            }
        }
    }

    private fun doSubmitDelayed(job: T, delay: JobDelay, group: JobExclusionGroup? = null) {
        // For a direct delayed submit this runs inside the jobs.compute for the id, so its
        // failures also leave jobs unchanged.
        schedules.compute(job.id, SubmitDelayedJobUpdate(job, this, delay, group))
        logger.trace(ScheduledJobMessage(job, delay))
    }

    private class SubmitDelayedJobUpdate<T : AbstractJob>(
        private val job: T,
        private val processor: AbstractJobProcessor<T>,
        private val delay: JobDelay,
        private val group: JobExclusionGroup?
    ) : (JobId, JobSchedule<T>?) -> JobSchedule<T>? {
        override fun invoke(id: JobId, schedule: JobSchedule<T>?): JobSchedule<T>? {
            // DELAYED is the state SubmitDelayedJobTask later checks to decide whether the job
            // still goes to the pool.
            job.delayed()
            processor.telemetry.trackDelayed(job, delay)
            // Same rollback as SubmitJobUpdate: a failed scheduleJob removes the telemetry
            // tracking and the schedules map stays unchanged.
            var submitted = false
            try {
                val future = processor.scheduleJob(job, delay, group)
                val jobSchedule = JobSchedule(job, future, delay)
                submitted = true
                return jobSchedule
            } finally {
                if (!submitted) {
                    processor.telemetry.stopTracking(job)
                }
            }
        }
    }

    private fun scheduleJob(job: T, delay: JobDelay, group: JobExclusionGroup?): ScheduledFuture<*> {
        // Captured now on the submitting thread and applied later on a scheduler thread, so the
        // hand-off runs under the submitter's context.
        val context = captureSchedulingContext()
        // Errors from the hand-off are caught and logged, so the scheduled future still completes
        // normally and waits on it return.
        return scheduler.schedule({
            try {
                context.apply(SubmitDelayedJobTask(job, this, group))
            } catch (e: Throwable) {
                logger.error(e, UnableToSubmitDelayedJobMessage(job))
            } finally {
                // Removed only after doSubmit has put the job into executions, so a waiter that
                // sees the scheduled future done then finds the execution.
                schedules.remove(job.id)
            }
        }, delay.toDuration().toMillis(), MILLISECONDS)
    }

    private class SubmitDelayedJobTask<T : AbstractJob>(
        private val job: T,
        private val processor: AbstractJobProcessor<T>,
        private val group: JobExclusionGroup?
    ) : () -> Unit {
        override fun invoke() {
            // Only a job still in DELAYED is handed over; in any other state it is logged and
            // never reaches the pool.
            if (job.state == JobState.DELAYED) {
                processor.doSubmit(job, group)
            } else {
                processor.logger.trace(DelayedJobNotSubmittedMessage(job))
            }
        }
    }

    /**
     * Called once per delayed submit on the submitting thread; the result is applied later on a
     * scheduler thread.
     */
    internal abstract fun captureSchedulingContext(): ExecutionContext

    // Makes the job the current one of the group, canceling the job that held the group before
    private fun tryReplaceExistingJob(job: T, group: JobExclusionGroup): T? {
        // Assigned inside the compute lambda, which runs synchronously on this thread before
        // compute returns.
        var replacedJob: T? = null
        exclusionGroups.compute(group) { _, currentJob ->
            if (currentJob != null) {
                // Canceling the old job happens while the group key is being computed, so two
                // exclusive submits to one group are serialized.
                val canceled = doCancel(currentJob.id)

                if (canceled) {
                    replacedJob = currentJob
                    logger.trace(ReplacedJobMessage(currentJob, job, group))
                } else {
                    // When tryCancel refuses, a warning is logged, null is returned, and the new
                    // job still becomes current.
                    logger.warn(UnableToReplaceJobMessage(currentJob, job, group))
                }
            }

            // The new job becomes the group's current job whether or not the old one was canceled.
            job
        }

        return replacedJob
    }

    private fun cleanUpExclusionGroup(job: T, group: JobExclusionGroup) {
        // Called from the finishing task's finally block for exclusive jobs only.
        exclusionGroups.compute(group, CleanUpExclusionGroupFilter(job))
    }

    private class CleanUpExclusionGroupFilter<T : AbstractJob>(
        private val job: T
    ) : (JobExclusionGroup, T?) -> T? {
        /**
         * Returning null removes the entry; a different current job, set by a later exclusive
         * submit, is kept.
         */
        override fun invoke(group: JobExclusionGroup, currentJob: T?): T? =
            if (currentJob == job) null else currentJob
    }

    override fun cancel(jobId: JobId): Boolean {
        // True only if this call canceled the job; unknown ids and jobs refused by tryCancel both
        // give false.
        val canceled = doCancel(jobId)
        if (canceled) {
            logger.trace(CanceledJobMessage(jobId))
        }
        return canceled
    }

    override fun cancelAll() {
        logger.trace { "Cancelling all ${schedules.size} delayed and ${executions.size} pending jobs" }
        // Each id is canceled on its own: refused jobs stay registered, and jobs added during the
        // weakly consistent iteration may or may not be seen.
        jobs.forEach { (jobId, _) ->
            doCancel(jobId)
        }
    }

    private fun doCancel(jobId: JobId): Boolean {
        // Carries the result out of the compute lambda, which runs on this thread.
        val canceled = AtomicBoolean()

        // Cancel runs inside computeIfPresent, serialized with registration and removal of the
        // same id. An unknown id returns false. A canceled job leaves the registries at once, and
        // its schedule or queued task is canceled.
        jobs.computeIfPresent(jobId, CancelJobUpdate(canceled, this, jobId))

        return canceled.get()
    }

    private class CancelJobUpdate<T : AbstractJob>(
        private val canceled: AtomicBoolean,
        private val processor: AbstractJobProcessor<T>,
        private val jobId: JobId
    ) : (JobId, T) -> T? {
        override fun invoke(id: JobId, job: T): T? {
            // tryCancel decides; a refused cancel returns the job, so it stays in jobs unchanged.
            canceled.set(job.tryCancel())
            return if (canceled.get()) {
                // cancel and remove from holders
                processor.schedules.remove(jobId)?.future?.cancel(false)
                processor.executions.remove(jobId)?.future?.cancel(false)
                processor.telemetry.stopTracking(job)
                // Returning null drops the id from jobs, so the same id can be submitted again.
                null
            } else {
                job
            }
        }
    }

    override fun getJob(jobId: JobId): T? {
        // Non-null only between registration and task completion or a successful cancel.
        return jobs[jobId]
    }

    override fun waitFor(jobId: JobId, timeout: Duration) {
        logger.trace(WaitingForJobMessage(timeout, jobId))
        // The supplier calls getJob only when a timeout occurs, so it shows the job as it is then,
        // or null if it is gone.
        val message = TimeoutWaitingForJobMessage(timeout, this, jobId)
        var elapsed = Duration.ZERO
        // Delayed phase first; the elapsed time is subtracted, e.g. a 5s timeout with 2s spent
        // here leaves 3s for the execution.
        schedules[jobId]?.future?.let { future ->
            elapsed = awaitFuture(timeout)
                .withTimeoutMessage(message)
                .untilDone(future)
        }
        // Read after the schedule wait, so a job handed over meanwhile is found; an id in neither
        // map returns at once.
        executions[jobId]?.future?.let { future ->
            awaitFuture(timeout - elapsed)
                .withTimeoutMessage(message)
                .untilDone(future)
        }
    }

    override fun waitForAll(timeout: Duration) {
        // Checks jobs rather than the two wait maps, so it returns early only when nothing is
        // registered at all.
        if (jobs.isEmpty()) {
            logger.trace(NoActiveJobsMessage)
            return
        }

        // Both phases share one budget: with 10s and 4s spent on delayed jobs, 6s remain for
        // pending and running ones.
        val elapsedForDelayed = waitForDelayedJobs(timeout)
        val elapsedForPending = waitForPendingAndRunningJobs(timeout - elapsedForDelayed)

        logger.trace(WaitedAllJobsMessage(elapsedForDelayed, elapsedForPending))
    }

    private fun waitForDelayedJobs(timeout: Duration): Duration {
        // Daemon jobs are skipped, so they never hold up waitForAll; the list is a snapshot, and
        // schedules added later are not awaited.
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
        // Taken after the delayed phase, so delayed jobs handed to the pool meanwhile are
        // included.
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
        // Only log reporting stops here; jobs are neither canceled nor awaited, and the pool is
        // left as it is.
        disableReportingInLog()
    }

    /**
     * Inner class, so the task reaches the processor's maps and logger; the group is set only for
     * exclusive submits.
     */
    private inner class JobExecutionTask(val job: T, val group: JobExclusionGroup? = null) : PriorityRunnable {
        /**
         * Priority is read from the job once, when the task is created, and exposed through
         * PriorityRunnable.
         */
        override val priority: JobPriority = job.priority
        /**
         * Context taken from the job at task creation and applied on the pool thread in run.
         */
        private val context: ExecutionContext = job.context

        override fun run() {
            try {
                // Errors from applying the context are logged here and never propagate to the pool
                // thread.
                context.apply(RunInContextTask(this))
            } catch (e: Throwable) {
                logger.error(e, RunContextErrorMessage(this))
            }
        }

        fun runInContext() {
            try {
                // A job canceled after being queued is skipped here, yet finally still clears its
                // entries.
                if (job.state == JobState.CANCELED) {
                    logger.trace(ExecuteJobCanceledMessage(this))
                    return
                }

                executeJob()
            } catch (e: Throwable) {
                logger.error(e, UnknownJobErrorMessage(this))
            } finally {
                // Cleanup runs in finally for executed, failed and canceled jobs alike.
                executions.remove(job.id)
                jobs.remove(job.id)

                if (group != null) {
                    cleanUpExclusionGroup(job, group)
                }
            }
        }

        private fun executeJob() {
            // -1 stands for a missing timing value in the log, when pendingTime() returns null.
            val pendingTime = job.timing.pendingTime()?.toMillis() ?: -1L

            logger.trace(ExecuteJobStartedMessage(this, pendingTime))

            // Set before tryExecute, so the thread is on the job before any job code runs.
            job.executingThread = Thread.currentThread()
            // False means tryExecute did not run the job; only a trace line follows.
            val executed = job.tryExecute()

            if (executed) {
                // A failed job still counts as executed; the error stored on the job is logged at
                // error level.
                if (job.state == JobState.FAILED) {
                    logger.error(job.executionError, ExecuteJobFailedMessage(this))
                }

                val runningTime = job.timing.runningTime()?.toMillis() ?: -1L

                logger.trace(ExecuteJobFinishedMessage(this, pendingTime, runningTime))
            } else {
                logger.trace { "Job ${job.id} with priority $priority that was pending for ${pendingTime}ms has not been executed" }
            }
        }
    }

    /**
     * Adapter handed to context.apply so runInContext runs inside the applied context.
     */
    private class RunInContextTask(
        private val task: AbstractJobProcessor<*>.JobExecutionTask
    ) : () -> Unit {
        override fun invoke() {
            task.runInContext()
        }
    }

    /**
     * The message classes below are lazy suppliers: the logger calls them only when the level is
     * enabled, so strings are built only then.
     */
    private class SubmittedJobMessage(private val job: AbstractJob) : () -> Any? {
        override fun invoke(): Any? {
            return "Submitted job ${job.id}"
        }
    }

    private class ScheduledJobMessage(
        private val job: AbstractJob,
        private val delay: JobDelay
    ) : () -> Any? {
        override fun invoke(): Any? =
            "Scheduled job ${job.id} to be submitted in ${delay.toHumanString()}"
    }

    internal class DelayedJobNotSubmittedMessage(
        private val job: AbstractJob
    ) : () -> Any? {
        override fun invoke(): Any? =
            "Delayed job $job is not submitted as already in state ${job.state}"
    }

    private class UnableToSubmitDelayedJobMessage(
        private val job: AbstractJob
    ) : () -> Any? {
        override fun invoke(): Any? = "Unable to submit delayed job ${job.id}"
    }

    private class ReplacedJobMessage(
        private val currentJob: AbstractJob,
        private val job: AbstractJob,
        private val group: JobExclusionGroup
    ) : () -> Any? {
        override fun invoke(): Any? = "Replaced job ${currentJob.id} with new one ${job.id} in group ${group.id}"
    }

    private class UnableToReplaceJobMessage(
        private val currentJob: AbstractJob,
        private val job: AbstractJob,
        private val group: JobExclusionGroup
    ) : () -> Any? {
        override fun invoke(): Any? {
            return "Unable to replace previous job ${currentJob.id}" +
                   "(status=${currentJob.state}) with ${job.id} in group ${group.id}. "
        }
    }

    private class CanceledJobMessage(
        private val jobId: JobId
    ) : () -> Any? {
        override fun invoke(): Any? = "Canceled job $jobId"
    }

    private class WaitingForJobMessage(
        private val timeout: Duration,
        private val jobId: JobId
    ) : () -> Any? {
        override fun invoke(): Any? = "Waiting ${timeout.toHumanString()} for job $jobId"
    }

    private class TimeoutWaitingForJobMessage(
        private val timeout: Duration,
        private val processor: AbstractJobProcessor<*>,
        private val jobId: JobId
    ) : () -> String {
        override fun invoke(): String =
            "Timeout (${timeout.toHumanString()}) while waiting for job ${processor.getJob(jobId)}"
    }

    private object NoActiveJobsMessage : () -> Any? {
        override fun invoke(): Any? = "No active jobs to wait for"
    }

    /**
     * Sums the time of both waitForAll phases for the trace line.
     */
    private class WaitedAllJobsMessage(
        private val elapsedForDelayed: Duration,
        private val elapsedForPending: Duration
    ) : () -> Any? {
        override fun invoke(): Any? {
            val elapsed = elapsedForDelayed + elapsedForPending
            return "Waited all jobs for ${elapsed.toHumanString()}"
        }
    }

    private class RunContextErrorMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask
    ) : () -> Any? {
        override fun invoke(): Any? = "Unable to apply context for job ${task.job.id} execution"
    }

    private class ExecuteJobCanceledMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask
    ) : () -> Any? {
        override fun invoke(): Any? = "Job ${task.job.id} has been canceled before execution"
    }

    private class UnknownJobErrorMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask
    ) : () -> Any? {
        override fun invoke(): Any? = "Unknown error while execution job ${task.job.id}"
    }

    private class ExecuteJobStartedMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask,
        private val pendingTime: Long
    ) : () -> Any? {
        override fun invoke(): Any? =
            "Executing job ${task.job.id}, pending time: ${pendingTime}ms"
    }

    private class ExecuteJobFailedMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask
    ) : () -> Any? {
        override fun invoke(): Any? = "Job ${task.job.id} failed with error: ${task.job.executionError?.localizedMessage}"
    }

    private class ExecuteJobFinishedMessage(
        private val task: AbstractJobProcessor<*>.JobExecutionTask,
        private val pendingTime: Long,
        private val runningTime: Long
    ) : () -> Any? {
        override fun invoke(): Any? {
            return "Finished job ${task.job.id} in state: ${task.job.state}, pending time: ${pendingTime}ms, running time: ${runningTime}ms"
        }
    }

    /**
     * Pairs a job with its pool future so waits and cancel act on the future.
     */
    private data class JobExecution<T>(val job: T, val future: Future<*>)
    /**
     * Also keeps the delay the job was scheduled with.
     */
    private data class JobSchedule<T>(val job: T, val future: ScheduledFuture<*>, val delay: JobDelay)
}
