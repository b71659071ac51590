/*
 * Checks projects and issues against a test store whose beans are stubs: test security, an event
 * context with no acting user, a custom-fields plugin that sets nothing, and a copy handler that
 * records each source and target pair in `copied`. Each test works inside `transactional` blocks,
 * and later blocks re-read what earlier ones committed by project key or user login. Issue and
 * article number providers are resolved through the thread's local bean container. That container
 * is installed when the test instance is built and removed in `close`, together with the
 * revertable-numbering property and the store.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.TestSecurity
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.ProjectShortNameResolver
import jetbrains.youtrack.core.persistent.RevertableArticleNumberProvider
import jetbrains.youtrack.core.persistent.RevertableIssueNumberProvider
import jetbrains.youtrack.core.persistent.SequentialArticleNumberProvider
import jetbrains.youtrack.core.persistent.SequentialIssueNumberProvider
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.articleNumberProvider
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdSystemUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.persistent.visibility.DefaultVisibilityPolicy
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicyProvider
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicyProviders
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.security.filterReadAccessible
import jetbrains.youtrack.core.security.isPermitted
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * System property that switches numbering. A test that sets it to "true" gets a
 * RevertableIssueNumberProvider from `issueNumberProvider`; any other test keeps the sequential
 * provider, whose `tryRevert` returns false.
 */
private const val REVERTABLE = "jetbrains.youtrack.core.persistent.issueNumberProvider.revertable"

class ProjectIssueTest {
    /**
     * Filled only by the `issueCopyHandlers` stub. JUnit builds a new instance for each test
     * method, so the list starts empty in every test and the clone test can expect exactly one
     * pair.
     */
    private val copied = mutableListOf<Pair<XdIssue, XdIssue>>()
    private val testStore = TestStore(
            "security" to TestSecurity,
            "eventContextProvider" to object : EventContextProvider {
                override val currentTime get() = System.currentTimeMillis()
                override val currentUser: XdUser? get() = null
            },
            "issueCustomFieldsPlugin" to object : IssueCustomFieldsPlugin {
                override fun setDefaultFiledValues(issue: XdIssue) {}
            },
            "issueCopyHandlers" to object : IssueCopyHandlers {
                // Runs once for each `clone` call, which lets the clone test check both the
                // handler call and its argument order.
                override fun handle(source: XdIssue, target: XdIssue) { copied += source to target }
            },
            components = listOf(ProjectShortNameResolver::class.java, VisibilityPolicyProviders::class.java,
                    SequentialIssueNumberProvider::class.java, RevertableIssueNumberProvider::class.java,
                    SequentialArticleNumberProvider::class.java, RevertableArticleNumberProvider::class.java))

    init {
        // Must run before any transaction that reads `issueNumberProvider`. Without a local
        // container that lookup throws, as the scope test shows.
        WebLocalScope.setLocalBeanContainer(BeanContainer())
    }

    @AfterEach
    fun close() {
        // Clearing the property keeps a revertable provider from leaking into the next test's
        // numbering.
        System.clearProperty(REVERTABLE)
        WebLocalScope.removeLocalBeanContainer()
        testStore.close()
    }

    /**
     * Must be called inside a transaction. The default leader gets the login "lead" plus the key,
     * so a later block can find the DEMO leader as "leadDEMO".
     */
    private fun project(key: String, leader: XdUser = newTestUser("lead$key")) = XdProject.new {
        name = "P $key"
        shortName = key
        this.leader = leader
    }

    /**
     * The default summary "s" is not blank, so the reported-issue constraint passes. The reporter
     * defaults to the project leader. `resetNumberInProject` draws the next project number;
     * without it `idReadable` stays "KEY-???".
     */
    private fun issue(project: XdProject, summary: String = "s", reporter: XdUser = project.leader) =
            XdIssue.new(reporter, project) { this.summary = summary }.apply { resetNumberInProject() }

    @Test
    fun `a project gets its team group and is found by its key and by a former key`() {
        transactional {
            // A group already holds the name that the new project's team will take. Creating the
            // project gives the team that exact name and renames the older group to that name
            // followed by a space and a suffix.
            val older = XdUserGroup.new("P DEMO Team")
            val demo = project("DEMO")
            assertEquals("P DEMO Team", demo.team.name)
            assertNotSame(older, demo.team)
            assertTrue(older.name.startsWith("P DEMO Team "))
            XdProjectHistoricalName.new { project = demo; name = "OLD" }
        }
        transactional {
            // `findByKey` matches only the current short name and returns null for a null key.
            // `findNotArchivedByKey` also matches a historical name such as OLD, but once the
            // project is archived it matches neither name.
            val demo = XdProject.findByKey("DEMO")!!
            assertEquals(XdProjectType.DEFAULT, demo.type)
            assertNull(XdProject.findByKey("OLD"))
            assertNull(XdProject.findByKey(null))
            assertSame(demo, XdProject.findNotArchivedByKey("OLD"))
            assertSame(demo, XdProject.findNotArchivedByKey("DEMO"))
            val first = issue(demo)
            // An issue key made of project and number resolves to the issue holding that number.
            // Number 2 has not been drawn yet, so its key finds nothing.
            assertSame(first, XdIssueKey.new { project = demo; numberInProject = 1 }.findDocument())
            assertNull(XdIssueKey.new { project = demo; numberInProject = 2 }.findDocument())
            demo.archived = true
            assertNull(XdProject.findNotArchivedByKey("OLD"))
            assertNull(XdProject.findNotArchivedByKey("DEMO"))
        }
    }

    @Test
    fun `a project is pinned per user, and the pin goes with the user`() {
        transactional {
            val ann = newTestUser("ann")
            val bob = newTestUser("bob")
            val demo = project("DEMO")
            // After pinning ann twice and then unpinning her, exactly one pin record is left while
            // bob is not yet pinned.
            demo.setPinned(ann, true)
            demo.setPinned(ann, true)
            assertTrue(demo.isPinned(ann))
            assertFalse(demo.isPinned(bob))
            demo.setPinned(ann, false)
            assertFalse(demo.isPinned(ann))
            assertEquals(1, XdProjectPin.all().size())
            demo.setPinned(bob, true)
        }
        transactional {
            // Deleting bob removes his pin. The next block finds only ann's pin, and deleting that
            // pin removes neither the user nor the project.
            XdUser.findUser("bob")!!.delete()
        }
        transactional {
            assertEquals(listOf("ann"), XdProjectPin.all().toList().map { it.user.login })
            XdProjectPin.all().first().delete()
            assertEquals("ann", XdUser.findUser("ann")?.login)
            assertEquals("DEMO", XdProject.findByKey("DEMO")?.shortName)
        }
    }

    @Test
    fun `issues are numbered KEY-1, KEY-2 in their project, separately from articles`() {
        transactional {
            val demo = project("DEMO")
            val other = project("OTHER")
            // Each project keeps its own counter: two DEMO issues take 1 and 2, and OTHER starts
            // again at 1. Articles use a separate counter, so the first DEMO article number is 1
            // even though two issue numbers were taken.
            assertEquals(listOf("DEMO-1", "DEMO-2", "OTHER-1"), listOf(issue(demo), issue(demo), issue(other)).map { it.idReadable })
            assertEquals(2, demo.lastUsedIssueNumber)
            assertEquals(1, articleNumberProvider.next(demo))
            val fresh = XdIssue.new(demo.leader, demo) { summary = "s" }
            assertEquals("DEMO-???", fresh.idReadable)
            // Moving the counter to 10 makes the next reset draw 11 for the issue that had no
            // number.
            demo.lastUsedIssueNumber = 10
            fresh.resetNumberInProject()
            assertEquals("DEMO-11", fresh.idReadable)
        }
        // the sequential numbers are not handed back
        assertThrows<IllegalStateException> {
            // The block draws 12 and then fails with IllegalStateException from `error`. The
            // sequential provider refuses to revert, so 12 stays used and the next committed issue
            // becomes DEMO-13.
            transactional { issue(XdProject.findByKey("DEMO")!!); assertFalse(issueNumberProvider.tryRevert(XdProject.findByKey("DEMO")!!)); error("fails") }
        }
        transactional { assertEquals("DEMO-13", issue(XdProject.findByKey("DEMO")!!).idReadable) }
    }

    @Test
    fun `revertable numbering hands a reverted transaction's numbers out again`() {
        System.setProperty(REVERTABLE, "true")
        // `issueNumberProvider` can only be read inside a transaction. Once the property is set,
        // the provider it returns is the revertable kind.
        assertTrue(transactional { issueNumberProvider } is RevertableIssueNumberProvider)
        transactional { issue(project("DEMO")) }
        transactional {
            val demo = XdProject.findByKey("DEMO")!!
            // DEMO-1 was committed earlier, so this transaction draws 2 and 3. `tryRevert` plus
            // `revert()` sets the counter back to 1, and the next transaction draws 2 again.
            assertEquals(listOf(2L, 3L), listOf(issue(demo), issue(demo)).map { it.numberInProject })
            // an article number taken in the same transaction keeps its own slot
            assertEquals(1, articleNumberProvider.next(demo))
            assertTrue(issueNumberProvider.tryRevert(demo))
            revert()
        }
        transactional { assertEquals("DEMO-2", issue(XdProject.findByKey("DEMO")!!).idReadable) }
        // once another transaction took a number since, the number is not handed back
        transactional {
            val demo = XdProject.findByKey("DEMO")!!
            demo.nextIssueNumber()
            // The nested `isNew` transaction draws a number after the outer one did. From then on
            // the outer transaction may no longer revert.
            transactional(isNew = true) { XdProject.findByKey("DEMO")!!.nextIssueNumber() }
            assertFalse(issueNumberProvider.tryRevert(demo))
        }
    }

    @Test
    fun `a revert sets the sequence back once, so a number taken after another transaction's is not handed out twice`() {
        System.setProperty(REVERTABLE, "true")
        transactional { project("RVD") }
        transactional {
            val rvd = XdProject.findByKey("RVD")!!
            // Within one transaction, drawing 1 and reverting can repeat: each cycle draws 1
            // again, which shows the counter returns to 0 every time.
            repeat(2) {
                assertEquals(1, rvd.nextIssueNumber())
                assertTrue(issueNumberProvider.tryRevert(rvd))
            }
            // The independent transaction commits RVD-1. The outer transaction's next draw is
            // therefore 2, and its revert is refused. The outer `revert()` does not hand 2 back,
            // so the next committed issue is RVD-3.
            transactional(isNew = true) { assertEquals("RVD-1", issue(XdProject.findByKey("RVD")!!).idReadable) }
            assertEquals(2, rvd.nextIssueNumber())
            assertFalse(issueNumberProvider.tryRevert(rvd))
            revert()
        }
        transactional { assertEquals("RVD-3", issue(XdProject.findByKey("RVD")!!).idReadable) }
    }

    @Test
    fun `the number providers live in the local scope of the thread's bean container`() {
        // Two transactions on the same container get the same provider instance. A fresh container
        // gives a different instance, and with no container left the lookup throws.
        val first = transactional { issueNumberProvider }
        assertSame(first, transactional { issueNumberProvider })
        WebLocalScope.setLocalBeanContainer(BeanContainer())
        assertNotSame(first, transactional { issueNumberProvider })
        WebLocalScope.removeLocalBeanContainer()
        assertThrows<Exception> { transactional { issueNumberProvider } }
    }

    @Test
    fun `clone, url and drafts`() {
        transactional {
            XdNotificationsConfig.get().baseUrl = "http://host/yt"
            val demo = project("DEMO")
            // A HELPDESK project changes the path of its issue URLs from "issue" to "tickets".
            val desk = project("DESK").apply { type = XdProjectType.HELPDESK }
            val group = XdUserGroup.new("g")
            val original = issue(demo, "summary").apply { description = "d"; permittedGroup.add(group) }
            // A clone keeps the summary, description and permitted groups but gets number 0, so it
            // needs `resetNumberInProject` before it has a readable id in the target project.
            val clone = original.clone(desk)
            assertEquals(listOf(original to clone), copied)
            assertEquals(listOf("summary", "d", 0L), listOf(clone.summary, clone.description, clone.numberInProject))
            assertEquals(listOf(group), clone.permittedGroup.toList())
            clone.resetNumberInProject()
            assertEquals("http://host/yt/issue/DEMO-1", original.getUrl())
            // A relative URL keeps the base path "/yt" from the configured base URL and drops the
            // scheme and host.
            assertEquals("/yt/tickets/DESK-1", clone.getUrl(relative = true))
            // In the transaction that created it, the original does not count as reported; in the
            // next transaction the committed non-draft issues do.
            assertFalse(original.isReported())
            // Setting `draftOwner` makes the issue a draft. Its readable id is fixed as
            // "Issue.Draft", and its URLs point to the new-issue page by entity id rather than by
            // key.
            val draft = XdIssue.new(demo.leader, demo) { draftOwner = demo.leader }
            assertEquals("Issue.Draft", draft.idReadable)
            assertEquals("http://host/yt/newIssue?draftId=${draft.entityId}", draft.getUrl())
            assertEquals("/yt/newIssue?draftId=${draft.entityId}", draft.getUrl(relative = true))
        }
        transactional {
            val (reported, draft) = XdIssue.all().toList().partition { !it.isDraft }
            assertTrue(reported.all { it.isReported() })
            assertFalse(draft.single().isReported())
            // Marking an issue as deleted makes `isReported` false again.
            reported.first().deleted = true
            assertFalse(reported.first().isReported())
        }
        // a reported issue needs a summary and a number, a draft doesn't
        assertThrows<ConstraintsValidationException> { transactional { XdIssue.new(XdUser.findUser("leadDEMO")!!, XdProject.findByKey("DEMO")!!) } }
    }

    @Test
    fun `a reported issue's blank summary is refused, a draft's is not`() {
        transactional { project("DEMO") }
        // A summary made only of line breaks counts as blank. The exception message names the
        // failed rule.
        val e = assertThrows<ConstraintsValidationException> { transactional { issue(XdProject.findByKey("DEMO")!!, "\r\n") } }
        assertEquals("summary shouldn't be blank", e.message)
        // The same constraint does not apply to a draft: a summary of one space commits without
        // error.
        transactional { XdProject.findByKey("DEMO")!!.let { XdIssue.new(it.leader, it) { draftOwner = it.leader; summary = " " } } }
    }

    @Test
    fun `visibility to permitted groups and users decides who may read an issue`() {
        transactional {
            val ann = newTestUser("ann")
            val bob = newTestUser("bob")
            val rex = newTestUser("rex") { type = XdUserType.REPORTER }
            val group = XdUserGroup.new("g") { users.add(ann); users.add(rex) }
            val demo = project("DEMO")
            val open = issue(demo)
            // With `resetAccess = false`, the group added in the init block stays and the issue is
            // secured. In the next line the default reset leaves an issue with the same group
            // unsecured.
            val limited = XdIssue.new(ann, demo, resetAccess = false) { summary = "s"; permittedGroup.add(group) }
            assertFalse(XdIssue.new(ann, demo) { summary = "s"; numberInProject = 9; permittedGroup.add(group) }.isSecured)
            assertFalse(open.isSecured)
            assertTrue(limited.isSecured)
            // Expected order is ann, bob, rex. Ann reads the issue through the group. Rex is in
            // the same group but has the REPORTER type and is refused until he is added as a
            // permitted user.
            assertEquals(listOf(true, false, false), listOf(ann, bob, rex).map { limited.isPermitted(it) })
            limited.permittedUser.add(rex)
            assertEquals(listOf(true, false, true), listOf(ann, bob, rex).map { limited.isPermitted(it) })
            // `filterReadAccessible` works on lists and on sequences. It keeps only the issues the
            // user may read, drops everything for a banned user and keeps everything for a system
            // user.
            assertEquals(listOf(open), listOf(open, limited).filterReadAccessible(bob))
            assertEquals(listOf(open, limited), sequenceOf(open, limited).filterReadAccessible(ann).toList())
            bob.banned = true
            assertEquals(emptyList<XdIssue>(), listOf(open, limited).filterReadAccessible(bob))
            assertEquals(listOf(open, limited), listOf(open, limited).filterReadAccessible(XdSystemUser.new { secret = "-" }))
            limited.permittedGroup.clear()
            // With the group cleared, only rex, as a permitted user, may read the issue.
            // `removeVisibilitySettings` then unsecures it for everyone, bob included.
            assertEquals(listOf(false, false, true), listOf(ann, bob, rex).map { limited.isPermitted(it) })
            limited.removeVisibilitySettings()
            assertFalse(limited.isSecured)
            assertTrue(limited.isPermitted(bob))
        }
    }

    @Test
    fun `the project's visibility policy limits an issue to its default visibility group`() {
        transactional {
            val demo = project("DEMO")
            val issue = issue(demo).apply { permittedUser.add(demo.leader) }
            // With no default visibility group, applying the policy leaves the issue secured to
            // its leader. Once a default group is set, applying it again replaces the user list
            // with that single group.
            demo.visibilityPolicy.applyVisibility(issue)
            assertTrue(issue.isSecured)
            val group = XdUserGroup.new("g")
            demo.defaultVisibilityGroup = group
            demo.visibilityPolicy.applyVisibility(issue)
            assertEquals(listOf(group), issue.permittedGroup.toList())
            assertEquals(0, issue.permittedUser.size())
            assertTrue(demo.visibilityPolicy.isAllowedOrDefaultVisibility(issue))
        }
    }

    @Test
    fun `a visibility policy provider bean that claims a project gives its policy`() {
        // The group is committed in its own transaction before the provider's policy refers to it.
        val group = transactional { XdUserGroup.new("g") }
        val provider = object : VisibilityPolicyProvider {
            override fun isApplicableTo(project: XdProject) = project.shortName == "SECRET"
            override fun getVisibilityPolicy(project: XdProject) = DefaultVisibilityPolicy(group)
            override fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue) = false
        }
        // Replacing the providers on the shared bean makes `visibilityPolicy` ask this provider.
        // Here it claims only the project with the key SECRET; DEMO keeps the default policy,
        // which leaves the issue unsecured.
        testStore.context.getBean(VisibilityPolicyProviders::class.java).providers = listOf(provider)
        transactional {
            val secret = project("SECRET")
            val demo = project("DEMO")
            val issue = issue(demo)
            demo.visibilityPolicy.applyVisibility(issue)
            assertFalse(issue.isSecured)
            secret.visibilityPolicy.applyVisibility(issue)
            assertEquals(listOf(group), issue.permittedGroup.toList())
            val providers = testStore.context.getBean(VisibilityPolicyProviders::class.java)
            // While the issue is secured by the SECRET group, the check returns false in both
            // directions. After its visibility settings are removed it returns true for the move
            // from SECRET to DEMO.
            assertFalse(providers.shouldUpdateVisibilityOnProjectChange(demo, secret, issue))
            assertFalse(providers.shouldUpdateVisibilityOnProjectChange(secret, demo, issue))
            issue.removeVisibilitySettings()
            assertTrue(providers.shouldUpdateVisibilityOnProjectChange(secret, demo, issue))
        }
    }
}
