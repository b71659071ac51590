// Stand-in for the entity store's object cache: a synchronized least-recently-used map.
package jetbrains.exodus.core.dataStructures

class ConcurrentObjectCache<K, V>(private val cacheSize: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > cacheSize
    }

    @Synchronized
    fun tryKey(key: K): V? = map[key]

    @Synchronized
    fun cacheObject(key: K, value: V): V? = map.put(key, value)
}
