/*
 * Thread pool figures published over JMX as a managed resource of type JobThreadPool; maxPoolSize
 * is the only one with a setter, so it is the one value that can be changed through JMX.
 */
package jetbrains.youtrack.core.job.jmx

import jetbrains.youtrack.core.jmx.ManagedResourceType

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedResource

@ManagedResource
@ManagedResourceType("JobThreadPool")
interface JobThreadPoolMBean {
    @get:ManagedAttribute(description = "Number of tasks waiting in queue")
    val pendingTaskCount: Int

    @get:ManagedAttribute(description = "Max number of threads")
    @set:ManagedAttribute
    var maxPoolSize: Int

    @get:ManagedAttribute(description = "Current number of threads")
    val currentPoolSize: Int

    @get:ManagedAttribute(description = "Number of threads running tasks")
    val activeThreads: Int
}
