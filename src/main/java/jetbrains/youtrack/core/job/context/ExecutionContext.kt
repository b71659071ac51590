package jetbrains.youtrack.core.job.context

/**
 * An execution context that allows to capture all the resources that are bound to the current thread.
 * After capturing we can reapply them for other threads in another execution.
 */
interface ExecutionContext {
    /**
     * Captures the context in the current thread.
     */
    fun capture()

    /**
     * Executes [execution] with the captured context.
     */
    fun apply(execution: () -> Unit)
}
