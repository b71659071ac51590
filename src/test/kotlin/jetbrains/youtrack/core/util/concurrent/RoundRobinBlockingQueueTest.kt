/*
 * Tests a blocking queue that groups items by a key and hands them out by rotating over the keys.
 * The helper keys each string by its first character, so "a1" and "a3" share key 'a'. The checks
 * cover the take order, blocking, draining, removal and iteration, and show where the rotation
 * resumes after each of these.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.concurrent.TimeUnit
import java.util.function.Function
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RoundRobinBlockingQueueTest {
    /**
     * Builds a queue keyed by the first character and adds the items in the given order.
     */
    private fun queue(vararg items: String) =
        RoundRobinBlockingQueue<String, Char>(Function { it[0] }).apply { items.forEach { add(it) } }

    @Test
    fun `takes alternate between keys and a put wakes a waiting take`() {
        val q = queue("a1", "a2", "a3", "b1", "c1", "b2")
        // Keys rotate in the order they first appeared (a, b, c), one item per key per round: a1
        // b1 c1, then a2 b2, then a3.
        assertEquals(listOf("a1", "b1", "c1", "a2", "b2", "a3"), List(6) { q.take() })
        assertTrue(q.isEmpty())
        assertNull(q.poll())
        assertNull(q.poll(1, TimeUnit.MILLISECONDS))
        var taken: String? = null
        // The consumer blocks on the empty queue; the put below must wake it.
        val consumer = thread { taken = q.take() }
        // Gives the consumer time to start waiting before the put.
        Thread.sleep(50)
        q.put("b3")
        consumer.join(5000)
        assertEquals("b3", taken)
        assertEquals(0, q.size)
    }

    @Test
    fun `drainTo empties key by key up to the limit and the rest goes on`() {
        val q = queue("a1", "a2", "a3", "b1", "b2", "b3", "b4", "c1")
        val drained = mutableListOf<String>()
        // Draining empties one key before moving to the next, so the limit of 5 takes all of a and
        // then b1 and b2.
        assertEquals(5, q.drainTo(drained, 5))
        assertEquals(listOf("a1", "a2", "a3", "b1", "b2"), drained)
        assertEquals(3, q.size)
        // The rotation resumes after b, the key where draining stopped, so take gives c1.
        assertEquals("c1", q.take())
        q.add("a4")
        assertEquals(3, q.drainTo(drained))
        // Draining again starts at b (after c), then reaches a4, which was added to the emptied
        // key a.
        assertEquals(listOf("b3", "b4", "a4"), drained.drop(5))
        assertTrue(q.isEmpty())
    }

    @Test
    fun `contains and containsAll look across keys`() {
        val q = queue("a1", "b1")
        assertTrue(q.contains("b1"))
        assertTrue(q.containsAll(listOf("a1", "b1")))
        assertFalse(q.containsAll(listOf("a1", "c1")))
    }

    /**
     * Removing items updates size, and a key emptied by removal rejoins the rotation in the order
     * items are added to it again.
     */
    @Test
    fun `remove, removeAll and retainAll keep size and emptied keys come back`() {
        val q = queue("a1", "a2", "b1", "c1")
        assertTrue(q.remove("a1"))
        assertFalse(q.remove("zz"))
        assertTrue(q.removeAll(listOf("b1")))
        assertEquals(2, q.size)
        assertTrue(q.retainAll(listOf("a2")))
        assertFalse(q.retainAll(listOf("a2")))
        assertEquals(1, q.size)
        q.add("c2")
        q.add("b2")
        // Only a2 is left; c2 and b2 are added in that order, so after a2 the rotation gives c,
        // then b.
        assertEquals(listOf("a2", "c2", "b2"), List(3) { q.take() })
        assertTrue(q.isEmpty())
    }

    @Test
    fun `iterator walks every element and remove takes an emptied key off the rotation`() {
        val q = queue("a1", "a2", "b1")
        val iterator = q.iterator()
        // remove before any next has nothing to remove.
        assertThrows(IllegalStateException::class.java) { iterator.remove() }
        val seen = mutableListOf<String>()
        while (iterator.hasNext()) seen += iterator.next()
        assertEquals(listOf("a1", "a2", "b1"), seen)
        // Removes b1, the last element returned, which empties key b.
        iterator.remove()
        assertEquals(2, q.size)
        q.add("b2")
        // b2 puts key b back into the rotation after a, so a1, b2, a2.
        assertEquals(listOf("a1", "b2", "a2"), List(3) { q.take() })
    }
}
