/*
 * Tests logical deletion of issues and articles. markDeleted and restore set the deleted flag and
 * the deletion time, and the registry calls only the handler registered for the entity's type.
 * isExpired compares the time since deletion with a retention period. The store registers a
 * recording IssueHandler as a bean and adds LogicalDeleteEntityHandlerRegistry as a component.
 */
package jetbrains.youtrack.core.persistent

import java.util.concurrent.TimeUnit
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.issue.XdDeleteIssuesConfig
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SoftDeleteTest {
    /** The plainest handler the rest of the server registers for issues. */
    private class IssueHandler : LogicalDeleteEntityHandler<XdIssue> {
        val calls = ArrayList<String>()
        override val entityType = XdIssue
        override fun markDeleted(entity: XdEntity) { calls += "deleted ${(entity as XdIssue).deleted}" }
        override fun markDeletedAfterWorkflow(entity: XdEntity) { calls += "after workflow" }
        override fun restore(entity: XdEntity) { calls += "restored ${(entity as XdIssue).deleted}" }
    }

    private val handler = IssueHandler()
    private val testStore = documentStore("issueDeleteHandler" to handler,
            components = listOf(LogicalDeleteEntityHandlerRegistry::class.java))

    @AfterEach
    fun close() = testStore.close()

    @Test
    fun `marking deleted and restoring set the flags and call the handler of the type only`() {
        transactional {
            val issue = newIssue(newTestUser("ann"))
            val before = System.currentTimeMillis()
            issue.markDeleted()
            assertTrue(issue.deleted && issue.deletedTime!! >= before)
            issue.restore()
            assertFalse(issue.deleted)
            assertNull(issue.deletedTime)
            // The handler sees true on markDeleted and false on restore, so the flag is written
            // before each call.
            assertEquals(listOf("deleted true", "restored false"), handler.calls)

            val registry = getLogicalDeleteEntityHandlerRegistry()
            // Returns true because a handler is registered for issues, whose
            // markDeletedAfterWorkflow is then called.
            assertTrue(registry.markDeletedEntityAfterWorkflow(issue))
            val article = newArticle(issue)
            article.markDeleted()
            assertTrue(article.deleted)
            // Articles have no handler, so restoreEntity gives false and the handler records
            // nothing for the article.
            assertFalse(registry.restoreEntity(article))
            assertEquals(listOf("deleted true", "restored false", "after workflow"), handler.calls)
        }
    }

    @Test
    fun `expiry is strict, uses the configured retention, and a fallback date without a deletion time`() {
        transactional {
            val config = XdDeleteIssuesConfig.get()
            assertEquals(TimeUnit.DAYS.toMillis(15), config.retentionMillis)
            assertEquals(TimeUnit.MINUTES.toMillis(3), config.deletionTimeout)
            val issue = newIssue(newTestUser("ann"))
            issue.markDeleted()
            val time = issue.deletedTime!!
            // Strict comparison: 10 ms after deletion with a 10 ms retention is not expired, 11 ms
            // is.
            assertFalse(issue.isExpired(time + 10, 10))
            assertTrue(issue.isExpired(time + 11, 10))
            config.retentionMillis = 1000
            // Without an explicit retention, the configured retentionMillis (set to 1000 above) is
            // used.
            assertFalse(issue.isExpired(time + 1000))
            assertTrue(issue.isExpired(time + 1001))

            // After restore there is no deletion time, so isExpired compares against a fixed
            // fallback instant. It turns true 1 ms past that instant.
            issue.restore()
            assertFalse(issue.isExpired(1673301600000, 0))
            assertTrue(issue.isExpired(1673301600001, 0))
        }
    }
}
