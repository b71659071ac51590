/*
 * Same per-project number source as the revertable provider, but hands the persistent sequence
 * straight to callers, with no transaction tracking, so undo is never possible.
 */
package jetbrains.youtrack.core.persistent

import java.util.concurrent.ConcurrentHashMap

import jetbrains.exodus.entitystore.PersistentSequence
import jetbrains.youtrack.core.persistent.issue.XdProject

abstract class SequentialProjectDocumentNumberProvider : ProjectDocumentNumberProvider {

    private val sequences = ConcurrentHashMap<Long, PersistentSequence>()

    override fun next(project: XdProject): Long {
        return getSequence(project).increment()
    }

    override fun getLastUsed(project: XdProject): Long {
        return getSequence(project).get()
    }

    override fun setLastUsed(project: XdProject, lastUsedNumber: Long) = getSequence(project).forceSet(lastUsedNumber)

    override fun tryRevert(project: XdProject): Boolean {
        // Callers get false every time, so any number taken stays used.
        return false
    }

    private fun getSequence(project: XdProject): PersistentSequence {
        val projectId = project.entityId.localId
        // Concurrent first calls may each fetch a sequence; putIfAbsent keeps the first stored.
        return sequences[projectId] ?: persistentEntityStore.run {
            getSequence(andCheckCurrentTransaction, project.sequenceName, 1)
        }.let { sequences.putIfAbsent(projectId, it) ?: it }
    }
}
