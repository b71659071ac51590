/*
 * Declares the job processor's JMX management surface: operations that render pending, running and
 * delayed jobs as text, plus an attribute and two operations that switch periodic logging of
 * current jobs on and off.
 */
package jetbrains.youtrack.core.job.report.jmx

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation

interface JobProcessorReporting {

    @ManagedOperation(description = "List of pending jobs sorted by pending time descending")
    fun printPendingJobs(limit: Int): String

    @ManagedOperation(description = "List of running jobs sorted by running time descending")
    fun printRunningJobs(limit: Int): String

    @ManagedOperation(description = "List of delayed jobs")
    fun printDelayedJobs(): String

    @ManagedAttribute
    fun isReportingInLogEnabled(): Boolean

    /**
     * The interval is given in seconds, as the operation description states.
     */
    @ManagedOperation(description = "Enable reporting current jobs in log with specified interval in seconds")
    fun enableReportingInLog(intervalSec: Long)

    @ManagedOperation
    fun disableReportingInLog()
}
