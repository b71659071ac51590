/*
 * Defines the persistent article entity, with links to its project, parent and child articles,
 * mentions and a trace of former project keys, plus lookup by readable ID, numbering and sibling
 * ordering. A readable ID of the form "KEY-A-N" is parsed into a project key and a number, matched
 * first against the project's current articles and then against recorded XdArticleKey entries. At
 * flush, a new article gets a number from articleNumberProvider when none was set, and is placed
 * first among its siblings. An article that changes project records its old key and takes back an
 * earlier number in the new project if that number is still free. applyExplicitArticleOrder
 * rewrites sibling ordinals as a dense sequence starting at 0.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.articleNumberProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.findNotArchivedByKey
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredLongProp

@ApiClass
@ApiDoc("Represents an article in YouTrack.")
@ApiSince("2021.4.23500")
@ApiVisualIgnore
class XdArticle(entity: Entity) : XdBaseArticle(entity), XdProjectDocument {
    @ApiDoc("The project to which the article is assigned.")
    override var project: XdProject by xdParent(XdProject::articles)

    override var channel: XdChannel? by xdLink0_1(XdChannel, onTargetDelete = OnDeletePolicy.CLEAR)

    var commentsCount by xdIntProp()

    /**
     * With CASCADE on target delete, deleting the parent article also deletes this article.
     */
    override var parentArticle: XdArticle? by xdLink0_1(
        XdArticle::childArticles,
        onDelete = OnDeletePolicy.FAIL,
        onTargetDelete = OnDeletePolicy.CASCADE
    )
    val childArticles by xdLink0_N(
        XdArticle::parentArticle,
        onDelete = OnDeletePolicy.FAIL,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    /**
     * Holds one XdArticleKey per project the article has left, with the number it had there; these
     * keys are deleted together with the article.
     */
    override val projectTrace by xdLink0_N(
        XdArticleKey,
        onDelete = OnDeletePolicy.CASCADE,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    override val mentionedIssues: XdMutableQuery<XdIssue> by xdLink0_N(
        XdIssue::mentionedInArticles,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    override val mentionedArticles: XdMutableQuery<XdArticle> by xdLink0_N(
        XdArticle::mentionedInArticles,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    val mentionedInArticles: XdMutableQuery<XdArticle> by xdLink0_N(
        XdArticle::mentionedArticles,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    @ApiDoc("The date when the article was created.")
    override var created by xdLongProp()

    @ApiDoc("The date when the article was last updated.")
    override var updated by xdLongProp()

    var contentUpdated by xdLongProp()

    @ApiDoc("The user who last updated the article.")
    override var updatedBy: XdUser by xdLink1(XdUser)

    @ApiDoc("The article number in the project.")
    override var numberInProject: Long by xdRequiredLongProp()

    /**
     * Position among siblings, with 0 first; beforeFlush and applyExplicitArticleOrder rewrite it.
     */
    var ordinal: Long by xdRequiredLongProp()

    val mentionedInIssues: XdMutableQuery<XdIssue> by xdLink0_N(
        XdIssue::mentionedArticles,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    override val allMentionedIssues by xdLink0_N(
        XdIssue,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    override val allMentionedArticles by xdLink0_N(
        XdArticle,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    /**
     * For example, project short name "DOC" and number 12 give "DOC-A-12".
     */
    override val idReadable: String
        get() = "${project.shortName}-$ID_SUFFIX-$numberInProject"

    companion object : XdNaturalEntityType<XdArticle>("Article", TransientStoreContainer) {
        const val ID_SUFFIX: String = "A"

        @ApiMethod(scopes = [ApiScope.WORKFLOW], name = "findById")
        @ApiDoc("Finds an article by its visible ID.")
        @ApiDocReturns("The article that is assigned the specified ID.")
        fun findByReadableId(@ApiDoc("The article ID.") id: String): XdArticle? {
            return findAllByReadableId(id)
        }

        /**
         * "DOC-A-12" splits into three parts and resolves; "DOC-12" or a key that itself contains
         * "-" gives a different part count and returns null. A key of an archived project also
         * yields null.
         */
        fun findAllByReadableId(id: String, ignoreDeleted: Boolean = true): XdArticle? {
            val parts = id.split("-")
            if (parts.size != 3) return null

            if (parts[1] != ID_SUFFIX) return null

            val projectKey = parts[0]
            val numberInProject = parts[2].toLongOrNull() ?: return null

            val project = XdProject.findNotArchivedByKey(projectKey) ?: return null

            // Deleted articles are filtered out only when ignoreDeleted is true.
            var node = (XdArticle::numberInProject eq numberInProject) and (XdArticle::project eq project)
            if (ignoreDeleted) node = node and (XdArticle::deleted ne true)
            val article = XdArticle.query(node).firstOrNull()
            if (article != null) return article

            // The article may have been moved away from this project; look it up by its former key
            val key = XdArticleKey.query(
                (XdArticleKey::numberInProject eq numberInProject) and (XdArticleKey::project eq project)
            ).firstOrNull() ?: return null
            // Finds the article whose trace holds the old key; that article may now belong to
            // another project.
            var keyNode = XdArticle::projectTrace contains key
            if (ignoreDeleted) keyNode = keyNode and (XdArticle::deleted ne true)
            return XdArticle.query(keyNode).firstOrNull()
        }

        val summaryFieldName = "summary"
        val descriptionFieldName = "description"

        /**
         * The reporter is set before init runs, so init can still override it; with no logged-in
         * user it is left untouched.
         */
        override fun new(init: XdArticle.() -> Unit): XdArticle {
            return super.new {
                loggedInUserOrNull?.let { reporter = it }
                init()
            }
        }
    }

    fun applyExplicitChildOrder(children: Iterable<XdArticle>) {
        childArticles.applyExplicitArticleOrder(children)
    }

    override fun beforeFlush() {
        super.beforeFlush()
        if (isNew) {
            // A number of 0 means none was assigned, so the next free number for the project is
            // taken.
            if (numberInProject == 0L) {
                resetNumberInProject()
            }

            // A new article goes first among its siblings
            (parentArticle?.childArticles ?: project.articles)
                .toList().forEach { it.ordinal += 1 }

            // The new article may already appear in the sibling query and be incremented, so it is
            // reset here; for example, siblings at 0, 1, 2 become 1, 2, 3 and the new one takes 0.
            ordinal = 0
        } else if (hasChanges(XdArticle::project)) {
            // The old value is the project before this transaction's change.
            val oldProject = getOldValue(XdArticle::project)
            if (oldProject != null) {
                // Remember the number the article had in the project it leaves
                if (projectTrace.query(XdArticleKey::project eq oldProject).isEmpty) {
                    projectTrace.add(XdArticleKey.new {
                        project = oldProject
                        numberInProject = this@XdArticle.numberInProject
                    })
                }
            }
            // Reuse the former number in this project if no other article took it meanwhile
            projectTrace.query(XdArticleKey::project eq project)
                .firstOrNull()
                ?.takeIf {
                    // The former number is reused only if no other article of the new project
                    // holds it. For example, DOC-A-5 moved to another project and back becomes
                    // DOC-A-5 again unless some DOC article took 5 meanwhile; otherwise it gets a
                    // fresh number.
                    project.articles
                        .query(XdArticle::numberInProject eq it.numberInProject)
                        .exclude(this).isEmpty
                }
                ?.let {
                    numberInProject = it.numberInProject
                } ?: resetNumberInProject()
        }
    }

    private fun resetNumberInProject() {
        // Depends on project already being set, since the number sequence is per project.
        numberInProject = articleNumberProvider.next(project)
    }
}

/**
 * The listed articles take the first ordinals in the listed order; the other articles of this
 * query follow in their current order.
 */
fun XdQuery<XdArticle>.applyExplicitArticleOrder(children: Iterable<XdArticle>) {
    // The listed articles come first in the given order, and the rest keep their relative order.
    // For example, with A=0, B=1, C=2 and children [C, A], the result is C=0, A=1, B=2. A listed
    // article that is not in the query is still given an ordinal.
    val explicit = children.toList()
    (explicit + toList().sortedBy { it.ordinal }.filter { it !in explicit }).forEachIndexed { i, article -> article.ordinal = i.toLong() }
}
