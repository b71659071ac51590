/*
 * Checks the transaction helpers against a TestStore. They must commit what a block creates and
 * keep nothing from a failing, reverted or read-only write. They must also set and then clear the
 * thread's bean container. JUnit builds a new instance per test, so each test gets its own store,
 * closed after it.
 */
package jetbrains.youtrack.core

import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransactionsTest {
    private val testStore = TestStore()

    @AfterEach
    fun close() = testStore.close()

    /**
     * Reads in its own read-only transaction, so it sees only what earlier transactions committed;
     * it gives null when no user has the login.
     */
    private fun find(login: String) = transactionalReadonly { XdUser.findUser(login)?.login }

    @Test
    fun `a user created in one transaction is found by login in the next`() {
        transactional { newTestUser("ann") }
        assertEquals("ann", find("ann"))
        assertNull(find("nobody"))
    }

    @Test
    fun `a block that throws leaves nothing behind`() {
        // The error escapes transactional, and bob is missing afterwards, so nothing from the
        // failed block was committed.
        assertThrows<IllegalStateException> { transactional { newTestUser("bob"); error("fails") } }
        assertNull(find("bob"))
    }

    @Test
    fun `revert drops the changes so far, flush makes them seen by a new transaction`() {
        transactional {
            newTestUser("cid")
            // revert drops cid; dan is then flushed, so the nested new transaction already finds
            // dan before the outer one ends.
            revert()
            newTestUser("dan")
            flush()
            assertEquals("dan", transactional(isNew = true) { XdUser.findUser("dan")?.login })
        }
        assertNull(find("cid"))
        assertEquals("dan", find("dan"))
    }

    @Test
    fun `a read-only transaction cannot write`() {
        assertThrows<IllegalStateException> { transactionalReadonly { newTestUser("eve") } }
        assertNull(find("eve"))
    }

    @Test
    fun `withBeanContainerTransactional runs with the container set and removes it after`() {
        val container = BeanContainer()
        var seen: BeanContainer? = null
        withBeanContainerTransactional(container) {
            seen = WebLocalScope.getNullableContainer()
            assertNotNull(persistentEntityStore.currentTransaction)
        }
        assertSame(container, seen)
        assertNull(WebLocalScope.getNullableContainer())
        // Even after a throwing block, the container and the current transaction are both cleared.
        assertThrows<IllegalStateException> { withBeanContainerTransactional(container) { error("fails") } }
        assertNull(WebLocalScope.getNullableContainer())
        assertNull(persistentEntityStore.currentTransaction)
    }
}
