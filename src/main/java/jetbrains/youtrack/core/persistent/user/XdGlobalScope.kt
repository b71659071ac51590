/*
 * Provides the one global access scope, which applies everywhere and reports the fixed debug label
 * "global".
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

open class XdGlobalScope(entity: Entity) : XdAccessScope(entity) {
    /**
     * A singleton entity type keeps a single GlobalScope entity, reached through this companion
     * rather than created directly.
     */
    companion object : XdSingletonEntityType<XdGlobalScope>("GlobalScope", TransientStoreContainer) {
        // The singleton carries no state to set up
        override fun XdGlobalScope.initSingleton() {
        }
    }

    override val debugDescription: String
        get() = "global"

}
