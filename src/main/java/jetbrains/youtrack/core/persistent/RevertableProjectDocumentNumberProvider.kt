/*
 * Hands out per-project document numbers from persistent sequences and lets the caller undo the
 * numbers taken in the current transaction. Each project gets one RevertableSequence, cached by
 * local entity id. That sequence records two numbers in the environment transaction's user
 * objects: the number seen before its first increment and the last number it issued. tryRevert
 * rolls back only when the sequence still shows that last number, so increments from other
 * transactions make the undo impossible for the rest of the transaction.
 */
package jetbrains.youtrack.core.persistent

import java.util.concurrent.ConcurrentHashMap

import jetbrains.exodus.entitystore.PersistentSequence
import jetbrains.youtrack.core.persistent.issue.XdProject

abstract class RevertableProjectDocumentNumberProvider : ProjectDocumentNumberProvider {

    /**
     * Keyed by project local id; entries are never removed, so each sequence lives as long as the
     * provider.
     */
    private val sequences = ConcurrentHashMap<Long, RevertableSequence>()

    override fun next(project: XdProject): Long {
        return getSequence(project).increment()
    }

    override fun getLastUsed(project: XdProject): Long {
        return getSequence(project).get()
    }

    override fun setLastUsed(project: XdProject, lastUsedNumber: Long) = getSequence(project).forceSet(lastUsedNumber)

    override fun tryRevert(project: XdProject): Boolean {
        return getSequence(project).tryRevert()
    }

    private fun getSequence(project: XdProject): RevertableSequence {
        val projectId = project.entityId.localId
        // On a race two wrappers may be built, but putIfAbsent returns the one stored first, so
        // all callers share a single lock per project.
        return sequences[projectId] ?: persistentEntityStore.run {
            getSequence(andCheckCurrentTransaction, project.sequenceName, 1).let { sequence ->
                RevertableSequence(projectId, project.sequenceName, sequence)
            }
        }.let { sequences.putIfAbsent(projectId, it) ?: it }
    }

    private class RevertableSequence(projectId: Long, sequenceName: String, private val sequence: PersistentSequence) {
        private val cacheKey = TxnCacheKey(projectId, sequenceName)

        fun increment(): Long {
            synchronized(this) {
                val txn = persistentEntityStore
                        .andCheckCurrentTransaction
                        .environmentTransaction

                // Example: a sequence at 5 gives result 6 and, with nothing cached, stores initial
                // 5 and previous 6; a second call gives 7, matches previous 6 and moves previous
                // to 7.
                val result = sequence.increment()
                val cachedValue = txn.getUserObject(cacheKey)
                when (cachedValue) {
                    null -> txn.setUserObject(cacheKey, TxnCacheValue(result - 1, result))
                    else -> if (isRevertable(cachedValue, result - 1)) {
                        (cachedValue as TxnCacheValue).previousNumber = result
                    } else if (cachedValue is TxnCacheValue) {
                        // the sequence moved on outside this transaction, so it can no longer be reverted here
                        txn.setUserObject(cacheKey, cacheKey)
                    }
                }

                return result
            }
        }

        fun get(): Long {
            synchronized(this) {
                return sequence.get()
            }
        }

        fun forceSet(lastUsedNumber: Long) {
            synchronized(this) {
                sequence.forceSet(lastUsedNumber)
            }
        }

        fun tryRevert(): Boolean {
            synchronized(this) {
                val txn = persistentEntityStore
                        .andCheckCurrentTransaction
                        .environmentTransaction

                val cached = txn.getUserObject(cacheKey)
                // Reverting needs the sequence to still equal the last number this transaction
                // issued; with previous 7 and current 7 it resets to initial 5 and returns true.
                if (!isRevertable(cached, sequence.get())) {
                    return false
                }

                val cacheValue = cached as TxnCacheValue
                sequence.forceSet(cacheValue.initialNumber)
                // Keeping previous in step lets later increments in the same transaction stay
                // revertable back to the same initial number.
                cacheValue.previousNumber = cacheValue.initialNumber
                return true
            }
        }

        private fun isRevertable(cachedValue: Any?, currentNumber: Long): Boolean {
            return cachedValue is TxnCacheValue && cachedValue.previousNumber == currentNumber
        }
    }

    /**
     * Equality depends on projectId and the sequence name, so a new key finds what an earlier key of
     * the same sequence stored in the same transaction.
     */
    private class TxnCacheKey(private val projectId: Long, private val sequenceName: String) {

        private val hash = ((projectId + 31415926) * 27182818281).let { it.shl(32).xor(it and 0xffff).toInt() }

        override fun equals(other: Any?): Boolean {
            return (other as? TxnCacheKey)?.projectId == projectId && other.sequenceName == sequenceName
        }

        override fun hashCode(): Int {
            return hash
        }
    }

    private data class TxnCacheValue(val initialNumber: Long, var previousNumber: Long)
}
