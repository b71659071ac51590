/*
 * Tests articles: their KEY-A-n numbers, their order among siblings and in the project, and moving
 * between projects. It also covers lookup by readable id, the sequential and revertable number
 * providers, trimming of recent articles and visibility. The store gets a TestPrincipalManager,
 * whose server principal login sets, plus both number-provider components. Numbers and constraint
 * checks apply when flush() runs, so tests flush in mid-transaction before asserting ids.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TestPrincipalManager
import jetbrains.youtrack.core.TestSecurity
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.RevertableArticleNumberProvider
import jetbrains.youtrack.core.persistent.SequentialArticleNumberProvider
import jetbrains.youtrack.core.persistent.articleNumberProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.security.isPermitted
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ArticlesTest {
    /**
     * login sets the server principal here; the tests expect it as reporter of new articles and as
     * user of recent articles.
     */
    private val principals = TestPrincipalManager()
    private val testStore = TestStore("principalManager" to principals, "security" to TestSecurity,
            components = listOf(SequentialArticleNumberProvider::class.java, RevertableArticleNumberProvider::class.java))

    init {
        // Binds a fresh bean container to the test's thread; close removes it before closing the
        // store.
        WebLocalScope.setLocalBeanContainer(BeanContainer())
    }

    @AfterEach
    fun close() {
        WebLocalScope.removeLocalBeanContainer()
        testStore.close()
    }

    private fun login(login: String) = newTestUser(login).also { principals.setServerPrincipal(it) }

    private fun project(key: String, leader: XdUser) = XdProject.new { name = key; shortName = key; this.leader = leader }

    private fun XdProject.article(summary: String, parent: XdArticle? = null) = XdArticle.new {
        project = this@article
        this.summary = summary
        updatedBy = reporter
        parentArticle = parent
    }

    @Test
    fun `articles get KEY-A-n on flush, the logged-in user as reporter, a new one first among its siblings`() {
        transactional {
            val user = login("ann")
            val p = project("P", user)
            val a = p.article("a")
            flush()
            val b = p.article("b")
            flush()
            // Numbers are given at flush in creation order, 1 then 2.
            assertEquals(listOf("P-A-1", "P-A-2"), listOf(a.idReadable, b.idReadable))
            assertEquals(user, a.reporter)
            // The newer article gets ordinal 0 and the older one moves to 1, so a new article
            // comes first among its siblings.
            assertEquals(listOf(1L, 0L), listOf(a.ordinal, b.ordinal))
        }
    }

    @Test
    fun `child articles under a parent, ordered explicitly among children and among the project's articles`() {
        transactional {
            val p = project("P", login("ann"))
            val parent = p.article("parent")
            val (c1, c2, c3) = listOf("c1", "c2", "c3").map { p.article(it, parent) }
            flush()
            // Sorted by ordinal the children come newest first: c3, c2, c1.
            assertEquals(listOf(c3, c2, c1), parent.childArticles.toList().sortedBy { it.ordinal })
            parent.applyExplicitChildOrder(listOf(c1))
            // The listed child comes first and the others keep their relative order: c1, c3, c2
            // get ordinals 0, 1, 2.
            assertEquals(listOf(0L, 1L, 2L), listOf(c1, c3, c2).map { it.ordinal })
            p.applyExplicitArticleOrder(listOf(c2, parent))
            flush()
            // The same rule for the project: c2 and parent come first, then c1 and c3.
            assertEquals(listOf(c2, parent, c1, c3), p.articles.toList().sortedBy { it.ordinal })
        }
    }

    @Test
    fun `a moved article keeps its former key and is found by the old and the new id`() {
        transactional {
            val user = login("ann")
            val (p, q) = project("P", user) to project("Q", user)
            val a = p.article("a")
            q.article("q")
            flush()
            a.project = q
            flush()
            // Q already holds number 1 for "q", so the moved article takes Q's next number, 2.
            assertEquals("Q-A-2", a.idReadable)
            assertEquals(a, XdArticle.findByReadableId("P-A-1"))
            assertEquals(a, XdArticle.findByReadableId("Q-A-2"))
            // projectTrace keeps the former key, project P and number 1, which still finds the
            // article.
            val key = a.projectTrace.toList().single()
            assertEquals(p to 1L, key.project to key.numberInProject)
            a.project = p
            flush()
            // Moved back, the article takes number 1 in P again because no other article holds it.
            assertEquals("P-A-1", a.idReadable)
            assertEquals(a, key.findDocument())
            a.deleted = true
            flush()
            assertNull(XdArticle.findByReadableId("Q-A-2"))
            // A deleted article is hidden from findByReadableId, but findAllByReadableId with
            // ignoreDeleted false still finds it.
            assertEquals(a, XdArticle.findAllByReadableId("Q-A-2", ignoreDeleted = false))
        }
    }

    @Test
    fun `a former number is taken back only while free, each former key is kept once, a current holder wins`() {
        transactional {
            val user = login("ann")
            val (p, q) = project("P", user) to project("Q", user)
            val a = p.article("a")
            flush()
            a.project = q
            flush()
            a.project = p
            flush()
            a.project = q
            flush()
            // After moving P, Q, P, Q the trace holds each former key once: one for P, one for Q.
            assertEquals(listOf(p, q), a.projectTrace.toList().map { it.project }.sortedBy { it.shortName })
            // Resetting P's sequence lets the new article b take number 1, which was the article's
            // former key there.
            p.setNextArticleNumber(0)
            val b = p.article("b")
            flush()
            a.project = p
            flush()
            // Number 1 is now held by b, so on its way back the article takes 2, and P-A-1 finds
            // b, not the article.
            assertEquals(listOf("P-A-1", "P-A-2"), listOf(b.idReadable, a.idReadable))
            assertEquals(b, XdArticle.findByReadableId("P-A-1"))
        }
    }

    @Test
    fun `ids of another form, number or project find nothing`() {
        transactional {
            val p = project("P", login("ann")).apply { article("a") }
            flush()
            // Wrong form, wrong letter, non-numeric number, unknown project and extra part all
            // find nothing.
            assertEquals(listOf(null, null, null, null, null), listOf("P-1", "P-B-1", "P-A-x", "R-A-1", "P-A-1-2").map { XdArticle.findByReadableId(it) })
            p.archived = true
            // Once the project is archived, even a valid id finds nothing.
            assertNull(XdArticle.findByReadableId("P-A-1"))
        }
    }

    @Test
    fun `the number helpers share the sequence of new articles and never give zero`() {
        transactional {
            val p = project("P", login("ann"))
            assertEquals(0L, p.currentArticleNumber)
            val a = p.article("a")
            flush()
            assertEquals("P-A-1", a.idReadable)
            // getNextArticleNumber reports the number after the last one given, 2 after "P-A-1".
            assertEquals(2L, p.getNextArticleNumber())
            p.setNextArticleNumber(-1)
            // A negative value gives 1 as the next number; after setting 10 the next article gets
            // 11.
            assertEquals(1L, p.getNextArticleNumber())
            p.setNextArticleNumber(10)
            val b = p.article("b")
            flush()
            assertEquals("P-A-11", b.idReadable)
            // The sequential provider never hands numbers back.
            assertFalse(articleNumberProvider.tryRevert(p))
        }
    }

    @Test
    fun `the revertable provider hands back numbers only while nothing else advanced the sequence`() {
        // The property switches article numbering to the revertable provider; the finally clears
        // it so later tests use the sequential one.
        System.setProperty(REVERTABLE, "true")
        try {
            transactional {
                val p = project("P", login("ann"))
                p.article("a")
                p.article("b")
                flush()
                assertTrue(articleNumberProvider.tryRevert(p))
                // The numbers 1 and 2 given in this transaction are handed back, so the sequence
                // is at 0 again.
                assertEquals(0L, p.currentArticleNumber)
                p.article("c")
                flush()
                // A separate new transaction takes a number after c got 1. The revert is then
                // refused and the sequence stays at 2.
                transactional(isNew = true) { articleNumberProvider.next(p) }
                assertFalse(articleNumberProvider.tryRevert(p))
                assertEquals(2L, p.currentArticleNumber)
            }
        } finally {
            System.clearProperty(REVERTABLE)
        }
    }

    @Test
    fun `recent articles belong to the logged-in user and are trimmed to the newest unpinned ones, pinned ones kept`() {
        transactional {
            val user = login("ann")
            val a = project("P", user).article("a")
            // 51 recent entries dated 1 to 51, of which only the oldest one is pinned.
            val recent = (1L..51L).map { d -> XdRecentArticle.new { article = a; date = d; pinned = d == 1L } }
            flush()
            assertEquals(user, recent.last().user)
            assertEquals(50, XdRecentArticle.all().size())
            // At flush the list is trimmed to 50 by removing the oldest unpinned entry, date 2,
            // while the pinned date 1 stays.
            assertEquals(listOf(false, true), recent.take(2).map { it.isRemoved })
            recent.drop(2).forEach { it.pinned = true }
            val late = XdRecentArticle.new { article = a; date = 52 }
            flush()
            // With every other entry pinned, the new unpinned entry is the only one left to
            // remove, so it is removed itself.
            assertTrue(late.isRemoved)
            XdRecentArticle.new { article = a; date = 53; pinned = true }
            // A pinned entry beyond the limit leaves nothing to remove, so flush throws
            // LogicException; revert discards the changes.
            assertThrows<LogicException> { flush() }
            revert()
        }
    }

    @Test
    fun `an article is visible to its permitted groups and users, to all when none`() {
        transactional {
            val (ann, bob, cid) = listOf("ann", "bob", "cid").map { newTestUser(it) }
            principals.setServerPrincipal(ann)
            val a = project("P", ann).article("a")
            val group = XdUserGroup.new("G") { users.add(bob); users.add(cid) }
            cid.type = XdUserType.REPORTER
            // With no permitted groups or users the article is visible to everyone.
            assertTrue(a.isPermitted(bob))
            a.permittedGroup.add(group)
            a.permittedUser.add(cid)
            flush()
            assertTrue(group.securedArticles.contains(a) && cid.visibleArticles.contains(a) && a.isSecured)
            // Once secured, only group members bob and cid and the permitted user cid may see it;
            // ann is neither, even as its reporter.
            assertEquals(listOf(false, true, true), listOf(ann, bob, cid).map { a.isPermitted(it) })
            a.removeVisibilitySettings()
            // Removing the visibility settings leaves the article unsecured.
            assertFalse(a.isSecured)
        }
    }

    companion object {
        /**
         * System property that selects the revertable article number provider.
         */
        const val REVERTABLE = "jetbrains.youtrack.core.persistent.issueNumberProvider.revertable"
    }
}
