// Stand-in for the entity store's query nodes: conditions evaluated in memory on an entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

class PropertyContains(private val name: String, private val value: String, private val ignoreCase: Boolean) : NodeBase() {
    override fun matches(entity: Entity) =
            (entity as PersistentEntity).getProperty(name)?.toString()?.contains(value, ignoreCase) == true
}

interface StaticTypedEntityIterable : Iterable<Entity> {
    fun instantiate(): Iterable<Entity>
}

interface StaticTypedIterableDecorator : Iterable<Entity> {
    val decorated: Iterable<Entity>
}
