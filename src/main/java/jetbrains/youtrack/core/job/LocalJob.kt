package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.job.context.ExecutionContext
import jetbrains.youtrack.core.job.context.ExecutionContexts

/**
 * Job of the current bean container: it runs with the log context and bean container of the
 * thread that created it.
 */
abstract class LocalJob(override val metadata: String? = null) : AbstractJob() {
    final override val context: ExecutionContext = ExecutionContexts.captureLocal()
}
