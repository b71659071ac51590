/*
 * Formats a collection as a bracketed multi-line list, one element per line, with an optional
 * limit on the number shown.
 */
package jetbrains.youtrack.core.util.logging

fun <T> Collection<T>.prettyPrint(limit: Int? = null) =
    when {
        isEmpty() -> "[]"
        else -> {
            val strings: List<String> = when (limit) {
                null -> map { it.toString() }
                else -> {
                    val totalSize = size
                    take(limit).map { it.toString() }.toMutableList().also {
                        if (totalSize > limit) {
                            val more = totalSize - limit
                            it.add("...and $more more")
                        }
                    }
                }
            }
            // The separator gives each element line a one-space indent.
            val lines = strings
                .joinToString(",\n ")
            "[\n $lines \n]"
        }
    }
