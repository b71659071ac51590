/*
 * Base for global job processors; it reuses the shared processor logic and captures the global
 * execution context when scheduling.
 */
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.job.context.ExecutionContext
import jetbrains.youtrack.core.job.context.ExecutionContexts

abstract class AbstractGlobalJobProcessor<T : GlobalJob>(threadPool: JobThreadPool) : AbstractJobProcessor<T>(threadPool), GlobalJobProcessor<T> {

    override fun captureSchedulingContext() : ExecutionContext = ExecutionContexts.captureGlobal()
}
