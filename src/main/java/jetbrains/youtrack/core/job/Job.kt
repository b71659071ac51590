/*
 * Minimal job contract: an identifier, a current state and an execute entry point.
 */
package jetbrains.youtrack.core.job

interface Job {
    val id: JobId
    val state: JobState
    fun execute()
}
