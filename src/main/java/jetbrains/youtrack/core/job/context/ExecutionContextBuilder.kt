/*
 * Builds a chain in call order: the first context becomes the root and outermost, and each later
 * one nests inside the previous. capture() needs at least one chain call first, otherwise the
 * lateinit access throws.
 */
package jetbrains.youtrack.core.job.context

class ExecutionContextBuilder {
    private lateinit var root: ChainedExecutionContext
    private lateinit var current: ChainedExecutionContext

    fun chain(nested: ChainedExecutionContext): ExecutionContextBuilder {
        if (this::root.isInitialized) {
            current = current.nest(nested)
        } else {
            root = nested
            current = nested
        }
        return this
    }

    fun chainIf(condition: Boolean, nestedLazy: () -> ChainedExecutionContext): ExecutionContextBuilder {
        return if (condition) chain(nestedLazy()) else this
    }

    fun capture(): ExecutionContext {
        root.capture()
        return root
    }
}
