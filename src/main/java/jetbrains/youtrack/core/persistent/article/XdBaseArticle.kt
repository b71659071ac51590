package jetbrains.youtrack.core.persistent.article

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

/**
 * These are the inverse sides of permittedGroups and permittedUsers; CLEAR on both ends means
 * deletion only unlinks, nothing cascades.
 */
val XdUserGroup.securedArticles: XdMutableQuery<XdBaseArticle> by xdLink0_N(XdBaseArticle::permittedGroups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
val XdUser.visibleArticles: XdMutableQuery<XdBaseArticle> by xdLink0_N(XdBaseArticle::permittedUsers, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
