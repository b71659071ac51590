// Stand-in for the entity store's change listener registry: listeners are kept per entity type.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.ITransientChangesMultiplexer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TransientChangesMultiplexer : ITransientChangesMultiplexer {
    val listeners = ConcurrentHashMap<String, MutableList<Any>>()

    override fun addListener(entityType: String, listener: Any) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }
}
