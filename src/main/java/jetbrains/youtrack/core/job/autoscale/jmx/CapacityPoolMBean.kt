/*
 * Spring JMX management interface that exposes a capacity pool's remaining and initial capacity as
 * read-only attributes.
 */
package jetbrains.youtrack.core.job.autoscale.jmx

import jetbrains.youtrack.core.jmx.ManagedResourceType

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource
@ManagedResourceType("JobThreadPoolAutoscaling")
interface CapacityPoolMBean {
    @ManagedAttribute
    fun getCapacityLeft(): Int

    @ManagedAttribute
    fun getInitialCapacity(): Int?
}
