/*
 * Checks the limits on a user's recent issues in a document store. `fifty` commits `MAX_RECENTS`
 * entries for one new user and one issue, with dates 0 upward and a pinned flag chosen by index.
 * Each test then adds an entry in a later transaction and checks which entries survive.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.documentStore
import jetbrains.youtrack.core.persistent.newIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RecentIssuesTest {
    private val testStore = documentStore()

    @AfterEach
    fun close() = testStore.close()

    /**
     * A query, not a snapshot, so each call sees the current entries of that user.
     */
    private fun recents(user: XdUser) = XdRecentIssue.filter { it.user eq user }

    private fun fifty(pinned: (Int) -> Boolean) = transactional {
        val user = newTestUser("ann")
        val issue = newIssue(user)
        repeat(XdRecentIssue.MAX_RECENTS) { i ->
            XdRecentIssue.new { this.user = user; this.issue = issue; date = i.toLong(); this.pinned = pinned(i) }
        }
        user to issue
    }

    @Test
    fun `a user keeps at most 50 recent issues, the oldest unpinned dropped, the user and issue kept`() {
        // Entries with dates 0 to 49 are seeded, and only date 0 is pinned. Adding date 100 keeps
        // 50 entries. The two lowest dates left are 0 and 2, so the dropped entry is date 1, the
        // oldest unpinned one.
        val (user, issue) = fifty { it == 0 }
        transactional { XdRecentIssue.new { this.user = user; this.issue = issue; date = 100 } }
        transactional {
            assertEquals(50, recents(user).size())
            assertEquals(listOf(0L, 2L), recents(user).toList().map { it.date!! }.sorted().take(2))
            assertFalse(user.isRemoved || issue.isRemoved)
        }
    }

    @Test
    fun `too many pinned are refused, the logged-in user is the default, and a deleted issue takes its entries along`() {
        val (user, issue) = fifty { true }
        // With every seeded entry pinned, one more pinned entry fails with LogicException, and
        // that transaction commits nothing.
        assertThrows<LogicException> { transactional { XdRecentIssue.new { this.user = user; this.issue = issue; pinned = true } } }
        transactional {
            // The entry is made without a user or date. The server principal bob becomes its user,
            // and the next block finds it by its null date.
            principalManager.setServerPrincipal(newTestUser("bob"))
            XdRecentIssue.new { this.issue = issue }
        }
        transactional {
            assertEquals("bob", XdRecentIssue.filter { it.date == null }.first().user.login)
            // Deleting the issue leaves no recent-issue entries, including the seeded ones and
            // bob's.
            issue.delete()
        }
        transactional { assertEquals(0, XdRecentIssue.all().size()) }
    }
}
