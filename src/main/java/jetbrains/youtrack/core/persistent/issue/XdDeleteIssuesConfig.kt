/*
 * Keeps two required millisecond settings as one singleton entity in the transient store.
 */
package jetbrains.youtrack.core.persistent.issue

import java.util.concurrent.TimeUnit

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdDeleteIssuesConfig(entity: Entity) : XdEntity(entity) {
    var retentionMillis: Long by xdRequiredLongProp()
    var deletionTimeout: Long by xdRequiredLongProp()

    companion object : XdSingletonEntityType<XdDeleteIssuesConfig>("DeleteIssuesConfig", TransientStoreContainer) {
        // Runs when the singleton is first created, setting 1,296,000,000 ms (15 days) and 180,000
        // ms (3 minutes) as defaults.
        override fun XdDeleteIssuesConfig.initSingleton() {
            retentionMillis = TimeUnit.DAYS.toMillis(15)
            deletionTimeout = TimeUnit.MINUTES.toMillis(3)
        }
    }
}
