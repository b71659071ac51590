/*
 * Describes a project-owned document: it combines the update, visibility, logical-delete, text and
 * mention contracts with a reporter, a summary, a description, a per-project number and queries
 * over the issues and articles it mentions.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdMutableQuery

interface XdProjectDocument : XdUpdateAware, XdVisibilityEntity, XdLogicalDeleteEntity, XdTextContainer, XdMentionsProvider {
    override var project: XdProject
    val channel: XdChannel?
    var reporter: XdUser
    var summary: String?
    var description: String?

    val idReadable: String
    var numberInProject: Long

    /**
     * Holds key entities whose project and number pairs can be resolved back to documents through
     * findDocument.
     */
    val projectTrace: XdMutableQuery<out XdProjectDocumentKey>
    val entity: Entity

    val allMentionedIssues: XdMutableQuery<XdIssue>
    val allMentionedArticles: XdMutableQuery<XdArticle>
}
