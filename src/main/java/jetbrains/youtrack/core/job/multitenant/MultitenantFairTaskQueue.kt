package jetbrains.youtrack.core.job.multitenant

import java.util.concurrent.BlockingQueue
import java.util.function.Function

import jetbrains.youtrack.core.util.concurrent.RoundRobinBlockingQueue
import jetbrains.youtrack.spring.controller.WebLocalScope

/**
 * Hands out the pool's tasks in turn per tenant. A task's tenant is the bean container of the
 * thread that submits it (processors hand tasks over in the submitter's context); tasks submitted
 * without one share a single key.
 */
class MultitenantFairTaskQueue : BlockingQueue<Runnable> by RoundRobinBlockingQueue<Runnable, Any>(
    Function { WebLocalScope.getNullableContainer() ?: NO_TENANT }
) {
    private companion object {
        val NO_TENANT = Any()
    }
}
