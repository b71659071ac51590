/*
 * Resolves an article key to its article by querying the key's project's articles for the one
 * whose numberInProject equals the key's own, giving null when none matches.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdProjectDocumentKey
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

open class XdArticleKey(entity: Entity) : XdProjectDocumentKey(entity) {
    companion object : XdNaturalEntityType<XdArticleKey>("ArticleKey", TransientStoreContainer)

    override fun findDocument(): XdProjectDocument? =
            project.articles.query(XdArticle::numberInProject eq numberInProject).firstOrNull()
}
