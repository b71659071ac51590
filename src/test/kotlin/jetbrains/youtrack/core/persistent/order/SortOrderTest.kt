/*
 * Checks manual sort orders and the byte format they store ids in. XdSortOrder keeps a sequence of
 * entity local ids. The ordered-container view uses that sequence to place added issues and can
 * dump the sequence back as bytes. `OrderedLongIterable` reads such bytes as ids, and the tests
 * use it to decode what `move`, `dump`, the id serializer and `resetOrder` write.
 */
package jetbrains.youtrack.core.persistent.order

import java.io.ByteArrayOutputStream
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.documentStore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.newIssue
import jetbrains.youtrack.core.transactional
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SortOrderTest {
    private val testStore = documentStore()

    @AfterEach
    fun close() = testStore.close()

    private fun issues(n: Int) = newTestUser("ann").let { user -> List(n) { newIssue(user) } }

    @Test
    fun `a manual order is set, moved, headed, trimmed, copied and reset, and orders issues`() {
        val (issues, order, copy) = transactional {
            val issues = issues(4)
            // Local ids of the four issues, in creation order, named a to d for the traces below.
            val (a, b, c, d) = issues.map { it.entityLocalId }
            val order = XdSortOrder.new(null)
            order.setOrder(listOf(issues[2], issues[0]))
            assertEquals(listOf(c, a), order.getSortOrder().toList())
            // Starting from [c, a], moving d after c gives [c, d, a]; adding b at the head gives
            // [b, c, d, a]. Then d is removed, the copy takes [b, c, a], and the original is reset
            // to empty.
            order.move(d, c, issues.map { it.entityLocalId })
            order.addToHead(b)
            assertEquals(listOf(b, c, d, a), order.getSortOrder().toList())
            order.removeFromOrder(d)
            val copy = XdSortOrder.new(null)
            copy.copyOrderFrom(order)
            order.resetOrder()
            Triple(issues, order, copy)
        }
        transactional {
            assertTrue(order.getSortOrder().toList().isEmpty())
            // an ordered id whose issue is not added is skipped but stays in the dump
            val ordered = copy.getOrderedEntityContainers<XdIssue>()
            // Adds d, b and a, in that order, to the copy's view. Ordered ids come first in their
            // stored order, so the list is b, a, then d, which is unordered and comes last. The
            // dump still holds b, c, a.
            issues.reversed().filter { it != issues[2] }.forEach { ordered.add(it) }
            assertEquals(3, ordered.size())
            assertEquals(listOf(1, 0, 3).map { issues[it] }, ordered.toList())
            assertEquals(listOf(1, 2, 0).map { issues[it].entityLocalId }, OrderedLongIterable(ordered.dump()).toList())
        }
    }

    @Test
    fun `move puts an id after another, last when nothing follows, drops unknown ids if strict`() {
        fun move(id: Long, prev: Long?, existing: List<Long>, sortedById: List<Long>, strict: Boolean = true) =
                OrderedLongIterable(OrderedEntityContainersIterable.move(id, prev, existing, sortedById, strict)).toList()
        // Moving 9 after 5 in [5, 7, 9] gives [5, 9, 7].
        assertEquals(listOf(5L, 9, 7), move(9, 5, listOf(5, 7, 9), listOf(5, 7, 9)))
        assertEquals(listOf(3L, 1, 2), move(2, 1, listOf(3, 1), listOf(1, 2, 3)))
        // When the previous id 2 is not in the existing order, the result places 2 and then 1
        // after the existing ids: [3, 2, 1].
        assertEquals(listOf(3L, 2, 1), move(1, 2, listOf(3), listOf(1, 2, 3, 4)))
        // With no previous id, 7 comes first. In strict mode 6 is dropped because it is missing
        // from the sorted ids; with `strict = false` it is kept.
        assertEquals(listOf(7L, 5), move(7, null, listOf(5, 6), listOf(5, 7)))
        assertEquals(listOf(7L, 5, 6), move(7, null, listOf(5, 6), listOf(5, 7), strict = false))
    }

    @Test
    fun `ids are written as a length byte and low bytes first, and read back in order`() {
        val out = ByteArrayOutputStream()
        // Each id is written as its byte count followed by its low byte first. 0 becomes [1, 0].
        // 300 is 0x012C, so it becomes [2, 0x2C, 1]. Long.MAX_VALUE also reads back intact.
        listOf(0L, 300L, Long.MAX_VALUE).forEach { EntityIdsSerializer.serializeId(it, out, ByteArray(9)) }
        assertArrayEquals(byteArrayOf(1, 0, 2, 0x2C, 1), out.toByteArray().copyOf(5))
        assertEquals(listOf(0L, 300L, Long.MAX_VALUE), OrderedLongIterable(out.toByteArray().inputStream()).toList())

        transactional {
            val issues = issues(3)
            val written = ByteArrayOutputStream()
            IdsSerializerImpl().serialize1(issues.map { it.entity }.iterator(), written)
            val trimmed = ByteArrayOutputStream()
            // `resetOrder` copies the serialized ids from input to output without the given id, so
            // the middle issue's id is left out.
            IdsSerializerImpl().resetOrder(issues[1].entityLocalId, written.toByteArray().inputStream(), trimmed)
            assertEquals(listOf(issues[0], issues[2]).map { it.entityLocalId },
                    OrderedLongIterable(trimmed.toByteArray().inputStream()).toList())
        }
    }
}
