// Stand-in for the entity store's string interner: equal strings share one instance.
package jetbrains.exodus.util

import java.util.concurrent.ConcurrentHashMap

object StringInterner {
    private val strings = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun intern(s: String?): String? = s?.let { strings.putIfAbsent(it, it) ?: it }
}
