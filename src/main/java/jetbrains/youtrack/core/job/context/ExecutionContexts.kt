/*
 * Local chains apply logging outside the bean container, global chains carry logging only; local
 * capture fails without a container.
 */
package jetbrains.youtrack.core.job.context

object ExecutionContexts {
    fun captureLocal(): ExecutionContext {
        return ExecutionContextBuilder()
            .chain(LogExecutionContext())
            .chain(BeanContainerContext())
            .capture()
    }

    fun captureGlobal(): ExecutionContext {
        return ExecutionContextBuilder()
            .chain(LogExecutionContext())
            .capture()
    }
}
