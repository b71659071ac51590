// Stand-in for the entity store's query helpers.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity

object QueryOperations {
    @JvmStatic
    fun getFirst(iterable: Iterable<Entity>?): Entity? = iterable?.firstOrNull()
}
