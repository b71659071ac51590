/*
 * Holds entity containers in a manual order loaded from a list of local ids and keeps containers
 * outside that order in a separate set; it also builds new serialized orders. The constructor
 * seeds one empty slot per id, and add either fills a slot or falls back to the set. The iterator
 * yields the filled slots in order and then the set, and dump writes the slot ids through
 * EntityIdsSerializer. The companion move writes a whole new serialized order with one id
 * relocated.
 */
package jetbrains.youtrack.core.persistent.order

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.SortedSet
import java.util.TreeSet
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet
import jetbrains.youtrack.core.persistent.EntityContainer

class OrderedEntityContainersIterable<T : EntityContainer<*>>(sortOrder: Iterable<Long>) : Iterable<T> {
    /**
     * Counts add calls; removeFromOrder does not change it.
     */
    private var size = 0

    /**
     * @return items sorted manually mapped by their ids as defined by ordering. Until containers are added
     * elements keep null values.
     */
    val manuallySortedItems: MutableMap<Long, T?> = LinkedHashMap<Long, T?>()

    /**
     * @return items that are not part of the manual ordering, sorted by id
     */
    var sortedByIdItems: SortedSet<T>? = null
        private set

    init {
        // Duplicate ids collapse to one slot at the position of their first occurrence, because
        // LinkedHashMap keeps the original position when a key is put again.
        for (element in sortOrder) {
            manuallySortedItems[element] = null
        }
    }

    fun isEmpty(): Boolean {
        return size <= 0
    }

    fun add(item: T) {
        val issueLocalId = item.entityLocalId
        // An id present in the order fills its slot even while its value is still null. Other
        // items go to a set that is created on first need and ordered by IssueByIdComparator.
        if (manuallySortedItems.containsKey(issueLocalId)) {
            manuallySortedItems[issueLocalId] = item
        } else {
            if (sortedByIdItems == null) {
                sortedByIdItems = TreeSet<T>(IssueByIdComparator)
            }
            sortedByIdItems!!.add(item)
        }
        ++size
    }

    fun size(): Int {
        return size
    }

    fun removeFromOrder(id: Long) {
        manuallySortedItems.remove(id)
    }

    /**
     * Writes only the keys, so ids whose slot was never filled stay in the dumped order.
     */
    fun dump(): InputStream {
        val newWorldOrder = ByteArrayOutputStream()
        val buf = ByteArray(/*Long packed to byte*/8 + /*length*/1)
        for (entityLocalId in manuallySortedItems.keys) {
            try {
                EntityIdsSerializer.serializeId(entityLocalId, newWorldOrder, buf)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
        return ByteArrayInputStream(newWorldOrder.toByteArray())
    }

    override fun iterator(): Iterator<T> {
        return object : Iterator<T> {
            private var manuallySortedItemsIterator: Iterator<T?>? =
                manuallySortedItems.values.iterator()
            /**
             * Captured when the iterator is created, so a set created by a later add is not seen.
             */
            private val sortedByIdItemsIterator: Iterator<T>? = sortedByIdItems?.iterator()
            private var item: T? = null

            /**
             * hasNext does the advancing and caches the item, so each next must follow exactly one
             * hasNext. Null slots are skipped.
             */
            override fun hasNext(): Boolean {
                item = null
                val manualIterator = manuallySortedItemsIterator
                while (manualIterator != null && manualIterator.hasNext() && item == null) {
                    item = manualIterator.next()
                }
                if (item == null) {
                    // Once no filled slot remains, later hasNext calls go straight to the
                    // id-sorted items.
                    manuallySortedItemsIterator = null
                }
                if (item == null && sortedByIdItemsIterator != null && sortedByIdItemsIterator.hasNext()) {
                    item = sortedByIdItemsIterator.next()
                }
                return item != null
            }

            override fun next(): T {
                return item!!
            }
        }
    }

    companion object {
        @Suppress("NAME_SHADOWING")
        fun move(issueLocalId: Long, prevIssueId: Long?, existingOrder: Iterable<Long>, sortedById: Iterable<Long>, strict: Boolean): InputStream {
            // A null previous id becomes -1, which equals the initial prevIssueLocalId, so the
            // moved id lands before the first id written.
            val prevIssueId = (prevIssueId ?: -1L)
            val issueIds: MutableSet<Long> = LinkedHashSet()
            for (id in sortedById) {
                issueIds.add(id)
            }
            val newWorldOrder = ByteArrayOutputStream()
            val buf = ByteArray(8 + 1)
            try {
                var prevIssueLocalId = -1L
                var saved = false
                for (id in existingOrder) {
                    // In strict mode, ids missing from sortedById are dropped. Removing the ids
                    // that are found leaves issueIds holding only ids absent from the existing
                    // order.
                    if (!issueIds.remove(id) && strict) {
                        continue
                    }
                    if (issueLocalId == id) {
                        continue
                    }
                    // The moved id is written just before the id that follows prevIssueId. For
                    // example, existing [5, 7, 9] with sortedById [5, 7, 9, 11], moving 9 after 5,
                    // gives [5, 9, 7]; 11 is not appended because saved is true.
                    if (prevIssueLocalId == prevIssueId) {
                        EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf)
                        saved = true
                    }
                    EntityIdsSerializer.serializeId(id, newWorldOrder, buf)
                    prevIssueLocalId = id
                }
                // Reached when prevIssueId was last in the existing order or absent from it;
                // leftover ids are appended until the moved id can follow prevIssueId. For
                // example, existing [5, 7] with sortedById [5, 7, 9, 11], moving 9 after 7, writes
                // 5 and 7, skips 9, then writes 9 in place of 11 and stops, giving [5, 7, 9].
                if (!saved) {
                    for (id in issueIds) {
                        if (issueLocalId == id) {
                            continue
                        }
                        if (prevIssueLocalId == prevIssueId) {
                            EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf)
                            saved = true
                            break
                        }
                        EntityIdsSerializer.serializeId(id, newWorldOrder, buf)
                        prevIssueLocalId = id
                    }
                    // No anchor was found, so the moved id goes at the end.
                    if (!saved) {
                        EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf)
                    }
                }
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
            return ByteArrayInputStream(newWorldOrder.toByteArray())
        }
    }
}
