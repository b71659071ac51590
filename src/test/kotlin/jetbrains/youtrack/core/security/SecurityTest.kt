/*
 * Checks the permission catalogue, the logged-in-user helpers and execution contexts that carry a
 * user and a transaction onto another thread. The store is given a TestPrincipalManager, and the
 * principal tests set and unset the server principal through the principalManager helper. The
 * principal is cleared in a finally block so that a failing assertion does not leave a user set
 * for the tests that follow.
 */
package jetbrains.youtrack.core.security

import javax.ws.rs.ClientErrorException
import jetbrains.youtrack.core.TestPrincipalManager
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.job.context.BeanContainerContext
import jetbrains.youtrack.core.job.context.ExecutionContextBuilder
import jetbrains.youtrack.core.job.context.TransactionContext
import jetbrains.youtrack.core.job.context.UserContext
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.runAs
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SecurityTest {
    /**
     * Registered under the bean name "principalManager"; the tests below call setServerPrincipal
     * and unsetServerPrincipal on it through principalManager.
     */
    private val testStore = TestStore("principalManager" to TestPrincipalManager())

    @AfterEach
    fun close() = testStore.close()

    @Test
    fun `the permission catalogue gives localized names and descriptions, keys and implied permissions`() {
        assertEquals("youtrack.permission.read_issue", Permission.READ_ISSUE.getVisibleName())
        assertEquals("youtrack.permission.View_issues_public_fields_only", Permission.READ_ISSUE.getDescription())
        assertEquals("JetBrains.YouTrack.READ_ISSUE", Permission.READ_ISSUE.key)
        // CREATE_PROJECT has no localized text: its visible name is the bare enum name and its
        // description is empty, and its key comes from a different namespace.
        assertEquals("CREATE_PROJECT" to "", Permission.CREATE_PROJECT.getVisibleName() to Permission.CREATE_PROJECT.getDescription())
        assertEquals("jetbrains.jetpass.project-create", Permission.CREATE_PROJECT.key)
        // The implied permissions are compared as a list, so their order matters.
        assertEquals(listOf(Permission.PRIVATE_READ_ISSUE, Permission.UPDATE_ISSUE), Permission.PRIVATE_UPDATE_ISSUE.impliedPermissions)
        assertTrue(Permission.READ_USER.isGlobal && Permission.CREATE_PROJECT.isGlobal && !Permission.READ_PROJECT.isGlobal)
        // Fails if any two permissions share an id.
        assertEquals(Permission.values().size, Permission.values().map { it.id }.toSet().size)
    }

    @Test
    fun `the logged-in user is the principal, runAs sets another for its block`() {
        val ann = transactional { newTestUser("ann") }
        val bob = transactional { newTestUser("bob") }
        // With no principal set, asking for the logged-in user fails with HTTP 401 rather than
        // returning null.
        assertEquals(401, assertThrows<ClientErrorException> { loggedInUser }.response.status)
        principalManager.setServerPrincipal(ann)
        try {
            assertSame(bob, runAs(bob) { loggedInUser })
            // An exception thrown in the runAs block reaches the caller, and the next line shows
            // that ann is restored afterwards.
            assertThrows<IllegalStateException> { runAs(bob) { error("fails") } }
            assertSame(ann, loggedInUser)
        } finally {
            principalManager.unsetServerPrincipal()
        }
        assertNull(loggedInUserOrNull)
    }

    @Test
    fun `user and transaction contexts run work on another thread as the user, in a transaction`() {
        val ann = transactional { newTestUser("ann") }
        WebLocalScope.setLocalBeanContainer(BeanContainer())
        val context = try {
            // The capture needs a bean container on the current thread, so one is set only around
            // the capture and removed again.
            ExecutionContextBuilder().chain(BeanContainerContext()).chain(UserContext(ann)).chain(TransactionContext()).capture()
        } finally {
            WebLocalScope.removeLocalBeanContainer()
        }
        val seen = arrayOfNulls<Any>(2)
        Thread {
            // On the new thread the captured context supplies ann as the logged-in user and a
            // transaction, so bob is stored with "ann" as his full name.
            context.apply { newTestUser("bob") { fullName = loggedInUser.login } }
            // After the block ends, no user is left on the worker thread.
            seen[0] = loggedInUserOrNull
            seen[1] = true
        }.apply { start(); join(5000) }
        assertEquals(listOf(null, true), seen.toList())
        assertEquals("ann", transactional { XdUser.findUser("bob")?.fullName })
    }
}
