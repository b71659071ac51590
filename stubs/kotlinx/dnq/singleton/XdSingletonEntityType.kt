// Stand-in for the entity store's typed layer: a type with one entity, created on first use.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.container.StoreContainer

open class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) :
        XdNaturalEntityType<T>(entityType, storeContainer) {
    open fun T.initSingleton() {}

    fun get(): T = all().firstOrNull() ?: new { initSingleton() }
}
