/*
 * Getters for a job processor's totals, current counts and recent times, published as a JMX
 * managed resource of type JobProcessor, with no attribute descriptions.
 */
package jetbrains.youtrack.core.job.jmx

import jetbrains.youtrack.core.jmx.ManagedResourceType

import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource
@ManagedResourceType("JobProcessor")
interface JobProcessorMBean {
    fun getCanceledJobCount(): Long
    fun getCompletedJobCount(): Long
    fun getDelayedJobCount(): Int
    fun getFailedJobCount(): Long
    fun getMaxCurrentRunningTimeMs(): Long
    fun getPendingJobCount(): Int
    fun getRecentPendingTimeMs(): Long
    fun getRecentRunningTimeMs(): Long
    fun getRunningJobCount(): Int
    fun getSubmittedJobCount(): Long
}
