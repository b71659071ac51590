/*
 * Lets entity types get the transient store from the current one held by DnqUtils.
 */
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer {
    /**
     * Read again on every access, so it follows any change to the current store.
     */
    override val store: TransientEntityStore
        get() = DnqUtils.getTransientStore()
}
