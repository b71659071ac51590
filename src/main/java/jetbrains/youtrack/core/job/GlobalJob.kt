/*
 * Base for system-wide jobs whose execution context is captured as global when the job is
 * constructed.
 */
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.job.context.ExecutionContext
import jetbrains.youtrack.core.job.context.ExecutionContexts

/**
 * System-wide job
 */
abstract class GlobalJob(override val metadata: String? = null) : AbstractJob() {
    final override val context: ExecutionContext = ExecutionContexts.captureGlobal()
}
