/*
 * Carries the bean container bound to the capturing thread over to the thread that runs the
 * execution, binding it for the call and removing it afterwards even on failure.
 */
package jetbrains.youtrack.core.job.context

import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope

class BeanContainerContext : ChainedExecutionContext() {
    private lateinit var container: BeanContainer

    /**
     * Capturing on a thread with no container fails at once with IllegalStateException.
     */
    override fun doCapture() {
        container = WebLocalScope.getNullableContainer()
            ?: error("Bean container should be set for the current thread")
    }

    override fun doApply(execution: () -> Unit) {
        WebLocalScope.setLocalBeanContainer(container)
        try {
            execution()
        } finally {
            WebLocalScope.removeLocalBeanContainer()
        }
    }
}
