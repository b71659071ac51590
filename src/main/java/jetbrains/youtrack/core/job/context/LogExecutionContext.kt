/*
 * Captures the LogContext on the calling thread, applies it around the execution elsewhere, and
 * clears it afterwards; without a capture, execution just runs.
 */
package jetbrains.youtrack.core.job.context

import jetbrains.youtrack.core.util.logging.LogContext

class LogExecutionContext : ChainedExecutionContext() {
    private var logContext: LogContext? = null

    override fun doCapture() {
        logContext = LogContext.capture()
    }

    override fun doApply(execution: () -> Unit) {
        logContext?.apply()
        try {
            execution()
        } finally {
            logContext?.clear()
        }
    }
}
