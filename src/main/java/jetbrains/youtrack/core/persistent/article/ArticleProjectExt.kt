/*
 * Keeps a per-project article counter in a named sequence in the persistent store, which can be
 * read, advanced or overwritten.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.PersistentSequence
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.persistentEntityStore

/**
 * Each project gets its own sequence, named from its entity id; it needs an open persistent
 * transaction or throws.
 */
private val XdProject.nextArticleNumberSequence: PersistentSequence
    get() {
        val transaction = DnqUtils.getCurrentPersistentSession() as? PersistentStoreTransaction
                ?: throw IllegalStateException("No current persistent session")
        return persistentEntityStore.getSequence(transaction, "${entityId}nextArticleNumberGenerator", 1)
    }

val XdProject.currentArticleNumber: Long
    get() = nextArticleNumberSequence.get()

/**
 * Skips zero: if the sequence yields 0, it is advanced once more, so the caller gets 1.
 */
fun XdProject.getNextArticleNumber(): Long {
    val result = nextArticleNumberSequence.increment()
    return if (result != 0L) result else nextArticleNumberSequence.increment()
}

fun XdProject.setNextArticleNumber(number: Long) {
    // Sets the stored value directly, so the next number comes from this value and not from the
    // last one handed out.
    nextArticleNumberSequence. forceSet(number)
}
