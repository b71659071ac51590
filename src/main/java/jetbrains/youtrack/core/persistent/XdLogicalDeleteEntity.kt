package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.issue.XdDeleteIssuesConfig

import kotlinx.dnq.XdEntity

import org.joda.time.DateTime

interface XdLogicalDeleteEntity {
    var deleted: Boolean
    var deletedTime: Long?

    companion object {
        private const val FALLBACK_DATE: Long = 1673301600000
    }

    /**
     * Implementers must also be XdEntity subclasses, because the registry call casts this and
     * would throw otherwise.
     */
    fun markDeleted() {
        deleted = true
        deletedTime = DateTime.now().millis
        getLogicalDeleteEntityHandlerRegistry().markDeletedEntity(this as XdEntity)
    }

    /**
     * Checks that a current entity is expired under the following logic:
     * [deletedTime] (or fallback date [FALLBACK_DATE] in case of missing property) + [retention] < [startTime].
     */
    fun isExpired(startTime: Long, retention: Long = XdDeleteIssuesConfig.get().retentionMillis): Boolean {
        // A missing deletedTime is measured from FALLBACK_DATE instead. The comparison is strict,
        // so an entity exactly at deletedTime plus retention is not yet expired.
        return (deletedTime ?: FALLBACK_DATE) + retention < startTime
    }

    /**
     * Clearing deletedTime keeps a later isExpired check from using a stale deletion time.
     */
    fun restore() {
        deleted = false
        deletedTime = null
        getLogicalDeleteEntityHandlerRegistry().restoreEntity(this as XdEntity)
    }
}
