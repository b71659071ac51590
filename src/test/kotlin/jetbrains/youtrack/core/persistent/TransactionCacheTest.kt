/*
 * Tests getCachedValue, which caches a computed value for the current transaction, and
 * withNoStoreGetCaching, which turns off the environment transaction's store-get cache for the
 * duration of a block.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.env.TransactionBase
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.transactional
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransactionCacheTest {
    private val testStore = TestStore()

    @AfterEach
    fun close() = testStore.close()

    @Test
    fun `the per-transaction cache computes once per transaction`() {
        var calls = 0
        repeat(2) {
            transactional {
                // The first call in each transaction computes (calls + 1) and the second returns
                // that value without running its lambda, so two transactions make two calls.
                assertEquals(calls + 1, getCachedValue("k") { ++calls })
                assertEquals(calls, getCachedValue("k") { ++calls })
            }
        }
        assertEquals(2, calls)
        // without a transaction nothing is cached
        getCachedValue("k") { ++calls }
        // Outside a transaction both calls compute, raising calls from 2 to 4.
        getCachedValue("k") { ++calls }
        assertEquals(4, calls)
    }

    @Test
    fun `a null value is cached too, under a computed key`() {
        var calls = 0
        transactional {
            // The key comes from a lambda. A null result is cached like any other value, so the
            // supplier runs once for both calls.
            repeat(2) { assertNull(getCachedValue({ "n" to 1 }) { calls++; null as String? }) }
        }
        assertEquals(1, calls)
    }

    @Test
    fun `store get caching is off inside withNoStoreGetCaching and back on after, also on failure`() {
        transactional {
            // The cast exposes the disableStoreGetCache flag of the underlying environment
            // transaction.
            val txn = persistentEntityStore.currentTransaction!!.environmentTransaction as TransactionBase
            assertTrue(withNoStoreGetCachingNotNull { txn.disableStoreGetCache })
            assertFalse(txn.disableStoreGetCache)
            // The flag is cleared again even when the block throws.
            assertThrows<IllegalStateException> { withNoStoreGetCaching<Unit> { error("fails") } }
            assertFalse(txn.disableStoreGetCache)
        }
    }
}
