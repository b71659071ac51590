/*
 * Marks job processors that handle only global jobs; it adds no members.
 */
package jetbrains.youtrack.core.job

interface GlobalJobProcessor<T : GlobalJob> : JobProcessor<T>
