/*
 * Contract for per-project document numbering, where each project's sequence name keys a counter
 * that is advanced, read, set or reverted.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject

interface ProjectDocumentNumberProvider {
    fun next(project: XdProject): Long

    fun getLastUsed(project: XdProject): Long
    fun setLastUsed(project: XdProject, lastUsedNumber: Long)

    fun tryRevert(project: XdProject): Boolean

    val XdProject.sequenceName: String
}
