package jetbrains.youtrack.core.comparators

/**
 * Splits a build postfix on dots into segments, each an Int when all digits or else a String, and
 * compares two postfixes segment by segment.
 */
class VersionPostfix(build: String?) : Comparable<VersionPostfix> {
    val array: Array<Comparable<*>> = build?.split(".")?.map { it.maybeInteger() }?.toTypedArray() ?: arrayOf()

    override fun compareTo(other: VersionPostfix): Int {
        if (this.array.isEmpty() && other.array.isEmpty()) return 0
        // An empty postfix sorts after a non-empty one, so 1.0.0 ranks above 1.0.0-rc.
        if (this.array.isEmpty() && other.array.isNotEmpty()) return 1
        if (this.array.isNotEmpty() && other.array.isEmpty()) return -1
        var pointer = 0
        val length = Math.min(this.array.size, other.array.size)
        while (pointer < length) {
            val item = this.array[pointer]
            val otherItem = other.array[pointer]
            if (item is Int && otherItem is Int && item != otherItem) return item - otherItem
            if (item is String && otherItem is String && item != otherItem) return item compareTo otherItem
            // Numeric segments sort before text ones; if all shared segments match, the longer
            // array sorts later.
            if (item is Int && otherItem is String) return -1
            if (item is String && otherItem is Int) return 1
            pointer++
        }
        return this.array.size - other.array.size
    }
}
