/*
 * Declares a contract for entities whose content mentions other entities. It exposes the mentioned
 * issues, users and articles as mutable queries that callers can read or change.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.query.XdMutableQuery

interface XdMentionsProvider {
    val mentionedIssues: XdMutableQuery<XdIssue>
    val mentionedUsers: XdMutableQuery<XdUser>
    val mentionedArticles: XdMutableQuery<XdArticle>
}
