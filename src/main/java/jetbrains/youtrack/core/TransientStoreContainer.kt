/*
 * Store container that returns the DNQ transient store, looked up again on every access.
 */
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer {
    override val store: TransientEntityStore
        get() = DnqUtils.getTransientStore()
}
