/*
 * Logs periodic job reports from a JobProcessorTelemetry and renders its pending, running and
 * delayed jobs as text. After init supplies telemetry, logger and log context,
 * enableReportingInLog puts a fixed-rate report task on a scheduler shared by every instance and
 * keeps its future, which disableReportingInLog cancels. One lock serializes enable and disable so
 * the enabled flag matches the stored future. Each run logs the pending count and up to five
 * longest-running jobs.
 */
package jetbrains.youtrack.core.job.report

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import jetbrains.youtrack.core.job.JobProcessorTelemetry
import jetbrains.youtrack.core.job.report.jmx.JobProcessorReporting
import jetbrains.youtrack.core.util.concurrent.DaemonScheduledExecutor
import jetbrains.youtrack.core.util.logging.LogContext
import jetbrains.youtrack.core.util.logging.prettyPrint

import mu.KLogger

class JobProcessorReporter : JobProcessorReporting {

    companion object {
        private const val INITIAL_DELAY_SEC: Long = 0
        /**
         * Shared by every reporter instance; each enabled reporter adds its own fixed-rate task to
         * it.
         */
        private val scheduler = DaemonScheduledExecutor("job-reporter")

        private const val MAX_JOBS_TO_REPORT_IN_LOG = 5
    }

    lateinit var telemetry: JobProcessorTelemetry<*>
    private lateinit var logger: KLogger
    private lateinit var logContext: LogContext

    private val lock = ReentrantLock()

    private var enabled: Boolean = false
    private var scheduledFuture: ScheduledFuture<*>? = null

    /**
     * Must run before enabling or printing, because those read these lateinit fields.
     */
    fun init(telemetry: JobProcessorTelemetry<*>, logger: KLogger, logContext: LogContext) {
        this.telemetry = telemetry
        this.logger = logger
        this.logContext = logContext
    }

    override fun enableReportingInLog(intervalSec: Long) {
        lock.withLock {
            // A second enable without a disable throws IllegalStateException, so each reporter
            // holds at most one scheduled task.
            check(!enabled) { "Job reporting is already enabled" }
            scheduledFuture = schedule(intervalSec)
            enabled = true
            logger.trace { "Enabled job reporting every $intervalSec seconds" }
        }
    }

    override fun disableReportingInLog() {
        lock.withLock {
            // False lets a report already in progress finish; disabling a reporter that was never
            // enabled only resets the flag.
            scheduledFuture?.cancel(false)
            scheduledFuture = null
            if (enabled) { logger.trace { "Disabled job reporting" } }
            enabled = false
        }
    }

    /**
     * Longest-waiting jobs come first, so the limit keeps the oldest pending ones.
     */
    override fun printPendingJobs(limit: Int): String =
        telemetry
            .getPendingJobs()
            .values
            .sortedByDescending { it.timing.pendingTime() }
            .prettyPrint(limit)

    override fun printRunningJobs(limit: Int): String =
        telemetry
            .getRunningJobs()
            .values
            .sortedByDescending { it.timing.runningTime() }
            .prettyPrint(limit)

    override fun printDelayedJobs(): String =
        telemetry.getDelayedJobs().values.map { "${it.job}, delay=${it.delay}" }
            .prettyPrint()

    override fun isReportingInLogEnabled(): Boolean = enabled

    /**
     * With zero initial delay and intervalSec 60, reports run at 0, 60, 120 seconds after
     * enabling.
     */
    private fun schedule(intervalSec: Long): ScheduledFuture<*> =
        scheduler.scheduleAtFixedRate(::report, INITIAL_DELAY_SEC,
            intervalSec, TimeUnit.SECONDS)

    private fun report() {
        logContext.applyOn {
            // Only running jobs trigger the info report; pending jobs alone log just the trace
            // line.
            if (hasActiveJobs(telemetry)) {
                logger.info {
                    val runningJobsPrint = printRunningJobs(MAX_JOBS_TO_REPORT_IN_LOG)
                    """
                    Job report:
                      Pending job count: ${telemetry.pendingJobCount}
                      Running jobs: $runningJobsPrint
                    """.trimIndent()
                }
            } else {
                logger.trace { "Nothing to report" }
            }
        }
    }

    private fun hasActiveJobs(telemetry: JobProcessorTelemetry<*>) =
        telemetry.runningJobCount > 0
}
