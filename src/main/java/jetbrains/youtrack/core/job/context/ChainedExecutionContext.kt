package jetbrains.youtrack.core.job.context

/**
 * An execution context that can be chained with a nested context.
 * The nested context is applied inside this one,
 * so the execution itself runs within the whole chain.
 */
abstract class ChainedExecutionContext : ExecutionContext {
    internal var next: ExecutionContext? = null

    /**
     * Returns the nested context so the builder can keep appending at the tail.
     */
    internal fun nest(nested: ChainedExecutionContext): ChainedExecutionContext {
        this.next = nested
        return nested
    }

    /**
     * Captures the context of the current chain in the current thread.
     */
    override fun capture() {
        // Outer contexts capture before nested ones.
        doCapture()
        next?.capture()
    }

    /**
     * Executes [execution] with this context and all nested contexts.
     * Nested contexts are applied inside this one.
     */
    override fun apply(execution: () -> Unit) {
        // The first context in the chain is outermost: its setup runs first and its cleanup runs
        // last.
        next?.let {
            doApply {
                it.apply(execution)
            }
        } ?: doApply(execution)
    }

    /**
     * Captures the context.
     * Should be overriden when some specific action is needed to capture the context.
     */
    protected open fun doCapture() {}

    /**
     * Applies the context.
     * Should be overriden when some specific action is needed to apply the context.
     */
    protected open fun doApply(execution: () -> Unit) = execution()
}
