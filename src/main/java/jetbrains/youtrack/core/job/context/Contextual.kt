/*
 * Implemented by objects that carry an ExecutionContext to reapply elsewhere.
 */
package jetbrains.youtrack.core.job.context

interface Contextual {
    val context: ExecutionContext
}
