/*
 * JMX-managed contract that lets a thread pool's autoscaling be switched on, switched off and
 * inspected at runtime, with defaults of 60 seconds and 100 queued tasks.
 */
package jetbrains.youtrack.core.job.autoscale.jmx

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation

interface JobThreadPoolAutoscalable {

    @ManagedOperation
    fun enableAutoscaling(checkIntervalSec: Long = 60L, queueSizeThreshold: Int = 100)

    @ManagedOperation
    fun disableAutoscaling()

    @ManagedOperation
    fun getAutoscalingInfo(): String?

    @ManagedAttribute
    fun getAutoscalingEnabled(): Boolean
}
