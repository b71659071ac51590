/*
 * Priority levels for pool tasks, with NORMAL as the sole level.
 */
package jetbrains.youtrack.core.job.priority

enum class JobPriority {
    NORMAL
}
