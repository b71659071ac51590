/*
 * Stores one recent-article entry per user and article, with a pinned flag and a date, and caps
 * how many entries each user keeps. When a new entry is flushed, it takes the logged-in user if no
 * user was set. Then the oldest unpinned entries beyond MAX_RECENTS for that user are deleted.
 * Deleting the user or the article cascades to its entries.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp

class XdRecentArticle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRecentArticle>("RecentArticle", TransientStoreContainer) {
        const val MAX_RECENTS = 50
    }

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var article: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
    var pinned by xdBooleanProp()
    var date by xdNullableLongProp()
    override fun beforeFlush() {
        if (isNew) {
            // getSafe yields null for a required link that was never assigned, where reading user
            // directly would not.
            if (getSafe(XdRecentArticle::user) == null) user = loggedInUser

            // keep at most MAX_RECENTS entries per user, dropping the oldest unpinned ones first
            val recents = XdRecentArticle.filter { it.user eq user }
            val recentsCount = recents.size()
            if (recentsCount > MAX_RECENTS) {
                val unpinned = recents.filter { it.pinned eq false }.sortedBy(XdRecentArticle::date)
                // For example, 53 entries give an excess of 3. If only 2 of them are unpinned, the
                // excess cannot be trimmed and the flush throws.
                if (unpinned.size() < recentsCount - MAX_RECENTS) throw LogicException("At most $MAX_RECENTS pinned articles are allowed")
                unpinned.take(recentsCount - MAX_RECENTS).toList().forEach {
                    it.delete()
                }
            }
        }
    }
}
