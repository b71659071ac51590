/*
 * A single-thread scheduled executor whose one thread is a named daemon thread.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.concurrent.ScheduledThreadPoolExecutor

class DaemonScheduledExecutor(poolName: String) : ScheduledThreadPoolExecutor(
    1,
    NamedThreadFactory(poolName, isDaemonThreads = true)
)
