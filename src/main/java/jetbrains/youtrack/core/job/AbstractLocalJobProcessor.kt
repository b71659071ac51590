/*
 * Base for processors of local jobs: it reuses the parent's job processing and captures the
 * scheduling context as a local execution context.
 */
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.job.context.ExecutionContext
import jetbrains.youtrack.core.job.context.ExecutionContexts
import jetbrains.youtrack.core.job.report.Reportable

@Reportable
abstract class AbstractLocalJobProcessor<T : LocalJob>(threadPool: JobThreadPool)
    : AbstractJobProcessor<T>(threadPool), LocalJobProcessor<T> {
    override fun captureSchedulingContext(): ExecutionContext = ExecutionContexts.captureLocal()
}
