/*
 * Runs the execution inside transactional with false and the optional cancelling policy; nothing
 * is captured from the calling thread.
 */
package jetbrains.youtrack.core.job.context

import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.youtrack.core.transactional

class TransactionContext(private val cancellingPolicy: QueryCancellingPolicy? = null) : ChainedExecutionContext() {
    override fun doApply(execution: () -> Unit) {
        transactional(false, cancellingPolicy) { execution() }
    }
}
