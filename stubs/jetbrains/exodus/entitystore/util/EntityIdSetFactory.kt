// Stand-in for the entity store's id set factory.
package jetbrains.exodus.entitystore.util

import jetbrains.exodus.entitystore.iterate.EntityIdSet

object EntityIdSetFactory {
    @JvmStatic
    fun newSet() = EntityIdSet()
}
