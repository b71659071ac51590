/*
 * Sets out markup text with a markdown flag, an owning project and attached files, and gives
 * defaults: an empty metadata query, a projectSafe that returns project, and lookup of a file by
 * name.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.article.XdTextMetadata
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

interface XdTextContainer {
    var usesMarkdown: Boolean
    var markupText: String?
    val textMetadatas get() = XdTextMetadata.emptyQuery()

    val project: XdProject?
    val projectSafe get() = project

    val persistentFiles: XdQuery<XdAttachment>
    /**
     * Filters attachments by exact name and returns the first match, or null when none match.
     */
    fun resolveFileByName(name: String): XdAttachment? =
        persistentFiles.query(XdPersistentFile::name eq name).firstOrNull()
}
