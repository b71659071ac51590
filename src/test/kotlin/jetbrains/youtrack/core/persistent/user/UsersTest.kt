/*
 * Checks user and group persistence against a new TestStore for each test. The store is given a
 * registration handler that records the simple class name of every user passed to it. Each test
 * creates entities in one transactional block and checks them in later ones. Each change the store
 * must refuse is wrapped in its own block, so only that block fails and the data from earlier
 * blocks stays.
 */
package jetbrains.youtrack.core.persistent.user

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.UserRegistrationHandler
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UsersTest {
    /**
     * Written by the handler below and read only after the transactions have finished, so the
     * assertions see every registration.
     */
    private val registered = CopyOnWriteArrayList<String>()
    /**
     * The handler goes into the store under the bean name "handler"; it adds one entry per
     * registered user, named by the user's runtime class.
     */
    private val testStore = TestStore("handler" to object : UserRegistrationHandler {
        override fun register(user: XdUser) { registered += user.javaClass.simpleName }
    })

    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own store,
     * and closing it here keeps tests from sharing data.
     */
    @AfterEach
    fun close() = testStore.close()

    @Test
    fun `a new user is registered, found by login, and given a free login`() {
        transactional {
            newTestUser("ann") { root = true }
            newTestUser("guest")
        }
        transactional {
            val ann = XdUser.findUser("ann")!!
            assertEquals(XdUserType.STANDARD_USER, ann.type)
            assertEquals("ann", ann.fullName)
            assertSame(ann, XdUser.findRoot())
            // A free login is returned unchanged; a taken one, such as "ann" below, gets four
            // letters or digits appended to it.
            assertEquals("bob", XdUser.generateUniqueLogin("bob"))
            assertTrue(XdUser.generateUniqueLogin("ann").matches(Regex("ann[A-Za-z0-9]{4}")))
            assertTrue(XdUser.findUser("guest")!!.isGuest())
            assertFalse(ann.isGuest())
        }
        // Both users created in the first block were registered as plain XdUser, in the order they
        // were created.
        assertEquals(listOf("XdUser", "XdUser"), registered)
    }

    @Test
    fun `the store refuses an empty login, a second user of a login and renaming the guest`() {
        // The empty login fails in its own block, so the users created on the next line are
        // unaffected.
        assertThrows<ConstraintsValidationException> { transactional { newTestUser("") } }
        transactional { newTestUser("ann"); newTestUser("guest") }
        assertThrows<ConstraintsValidationException> { transactional { newTestUser("ann") } }
        // The guest user's login cannot be changed once it is stored.
        assertThrows<ConstraintsValidationException> { transactional { XdUser.findUser("guest")!!.login = "host" } }
        // Neither user in this test was created with root = true, so no root user is found.
        transactional { assertNull(XdUser.findRoot()) }
    }

    @Test
    fun `system and super users have their localized names and a password nobody set`() {
        transactional {
            val system = XdSystemUser.new { secret = "-" }
            val second = XdSystemUser.new { secret = "-" }
            // Unlike the system users, the super user is built by hand, with init, credentials and
            // localize called inside the new block.
            val superUser = with(XdSuperUser) { new { doInit(); login = "root"; password = "-"; salt = "-"; secret = "-"; localize() } }
            // The expected names are the message keys themselves, as this store renders them.
            assertEquals("SystemUser.System_User", system.visibleNameWithLogin)
            assertTrue(system.login.startsWith("system_user@"))
            // Two system users created one after the other still get different logins and
            // passwords.
            assertNotEquals(system.login, second.login)
            assertNotEquals(system.password, second.password)
            assertEquals("SuperUser.Super_User", superUser.fullName)
            assertTrue(system.isSystem() && system.isSpecial() && !system.hasSearchRequest())
        }
        // Sorted on both sides because the test does not depend on the order in which the three
        // users were registered.
        assertEquals(listOf("XdSystemUser", "XdSystemUser", "XdSuperUser").sorted(), registered.sorted())
    }

    @Test
    fun `groups hold their members, the all-users group holds everyone and stays`() {
        transactional {
            val (ann, bob) = newTestUser("ann") to newTestUser("bob")
            val dev = XdUserGroup.new("dev") { users.add(ann) }
            val all = XdUserGroup.query(XdUserGroup::allUsersGroup eq true).first()
            // The all-users group exists without being created in this test, and its name is the
            // message key with a locale suffix.
            assertEquals("youtrack.group.all_users_name [de]", all.name)
            // The all-users group is listed before dev among the roots.
            assertEquals(listOf(all, dev), XdUserGroupRoot.get().roots.toList())
            assertSame(dev, XdUserGroup.find("dev"))
            assertTrue(ann.isInGroup(dev) && ann.isInGroup(all) && bob.isInGroup(all))
            assertFalse(bob.isInGroup(dev))
            assertEquals(listOf(ann), dev.aggregatedUsers.toList())
            // dev counts only ann, and the all-users group counts ann and bob, so the counts are 1
            // and 2.
            assertEquals(1L to 2L, dev.userCount to all.userCount)
            // A system user that was never added to dev still counts as a member of it.
            assertTrue(XdSystemUser.new { secret = "-" }.isInGroup(dev))
        }
        // Deleting the all-users group is refused.
        assertThrows<ConstraintsValidationException> {
            transactional { XdUserGroup.query(XdUserGroup::allUsersGroup eq true).first().delete() }
        }
        // dev still has ann as a member, so deleting it fails; emptying the group on the next line
        // lets the delete go through.
        assertThrows<ConstraintsValidationException> { transactional { XdUserGroup.find("dev")!!.delete() } }
        transactional { XdUserGroup.find("dev")!!.apply { users.clear() }.delete() }
        transactional { assertNull(XdUserGroup.find("dev")) }
    }
}
