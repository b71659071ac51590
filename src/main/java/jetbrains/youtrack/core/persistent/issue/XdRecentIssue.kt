/*
 * Persistent per-user list of recently opened issues, where each entry can be pinned and carries a
 * nullable date. When a new entry is flushed, it takes the logged-in user if none was set. The
 * user's list is then trimmed to MAX_RECENTS by deleting the oldest unpinned entries.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.util.getSafe

class XdRecentIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRecentIssue>("RecentIssue", TransientStoreContainer) {
        const val MAX_RECENTS = 50
    }

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var pinned: Boolean by xdBooleanProp()
    var date: Long? by xdNullableLongProp()

    override fun beforeFlush() {
        if (isNew) {
            // getSafe is used because the required user link may still be unset at this point.
            if (getSafe(XdRecentIssue::user) == null) {
                user = loggedInUser
            }

            val recents = XdRecentIssue.filter { it.user eq user }
            // For example, 52 entries give an overflow of 2, so the two unpinned entries with the
            // smallest dates are deleted.
            val overflow = recents.size() - MAX_RECENTS
            if (overflow > 0) {
                // drop the oldest unpinned entries to stay within the limit
                val unpinned = recents.filter { it.pinned eq false }.sortedBy(XdRecentIssue::date)
                // Too few unpinned entries would mean deleting pinned ones, so the flush fails
                // instead.
                if (unpinned.size() < overflow) {
                    throw LogicException("At most $MAX_RECENTS pinned issues are allowed")
                }
                unpinned.take(overflow).toList().forEach { it.delete() }
            }
        }
    }
}
