/*
 * A pool task that carries its own JobPriority alongside run.
 */
package jetbrains.youtrack.core.job.priority

interface PriorityRunnable : Runnable {
    val priority: JobPriority
}
