package jetbrains.youtrack.core.persistent.order

import java.io.InputStream

/**
 * The ids stored in the EntityIdsSerializer format, read once when this is created. A null
 * stream gives no ids.
 */
class OrderedLongIterable(stream: InputStream?) : Iterable<Long> {
    private val ids = ArrayList<Long>()

    init {
        stream?.use {
            var id = EntityIdsSerializer.deserializeId(it)
            while (id != -1L) {
                ids.add(id)
                id = EntityIdsSerializer.deserializeId(it)
            }
        }
    }

    override fun iterator(): Iterator<Long> = ids.iterator()
}
