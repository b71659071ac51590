/*
 * Defines the persisted base for article entities, holding title, Markdown description, mentions,
 * text metadata, soft-deletion state and visibility links. Creating one through the companion's
 * new fills in the reporter from the logged-in user before the caller's init block runs. The
 * reporter then doubles as the visibility owner. markupText is a direct alias for description, so
 * text-container code reads and writes the same blob. The group and user visibility links are
 * paired with extension properties on XdUserGroup and XdUser that form their other side.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.XdAttachment
import jetbrains.youtrack.core.persistent.XdLogicalDeleteEntity
import jetbrains.youtrack.core.persistent.XdMentionsProvider
import jetbrains.youtrack.core.persistent.XdTextContainer
import jetbrains.youtrack.core.persistent.XdUpdateAware
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

@ApiClass
@ApiDoc("The base class for article.")
@ApiSince("2021.4.23500")
@ApiVisualIgnore
abstract class XdBaseArticle(entity: Entity) : XdEntity(entity), XdVisibilityEntity, XdMentionsProvider, XdTextContainer, XdLogicalDeleteEntity, XdUpdateAware {

    companion object : XdNaturalEntityType<XdBaseArticle>("BaseArticle", TransientStoreContainer) {
        /**
         * The reporter is set before init(), so init can replace it. With nobody logged in the
         * reporter stays unset, and because xdLink1 declares a required link, init must supply
         * one.
         */
        override fun new(init: XdBaseArticle.() -> Unit): XdBaseArticle = super.new {
            loggedInUserOrNull?.let { reporter = it }
            init()
        }

        // The value is required only for XdArticle instances, not for other article kinds such as drafts.
        private fun <T> requiredForNonDrafts(): PropertyConstraintBuilder<XdBaseArticle, T>.() -> Unit = {
            requireIf { this is XdArticle }
        }
    }

    @ApiDoc("The user who created the article.")
    var reporter by xdLink1(XdUser)
    /**
     * Abstract, so each concrete article kind decides how the parent link is stored.
     */
    abstract var parentArticle: XdArticle?
    abstract override val project: XdProject?

    @ApiDoc("The article title.")
    var summary by xdStringProp(constraints = requiredForNonDrafts())

    @ApiDoc("The text that is entered as the article content.")
    var description by xdBlobStringProp()

    // Articles always use Markdown; assignments are ignored.
    override var usesMarkdown: Boolean
        get() = true
        set(value) {}

    /**
     * CLEAR on both ends means that deleting either the article or a mentioned user only drops the
     * link.
     */
    override val mentionedUsers by xdLink0_N(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * These are child links keyed by XdTextMetadata::parent, so the metadata entries belong to
     * this article.
     */
    override val textMetadatas by xdChildren0_N(XdTextMetadata::parent)
    override var deleted: Boolean by xdBooleanProp()
    override var deletedTime: Long? by xdNullableLongProp()

    /**
     * Writes here replace description, including with null, so there is a single stored copy of
     * the text.
     */
    override var markupText: String?
        get() = description
        set(value) {
            description = value
        }

    /**
     * Under FAIL, deleting an article fails while groups are still linked. Deleting a group only
     * clears its link.
     */
    override val permittedGroup by xdLink0_N(XdUserGroup::securedArticles, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)
    override val permittedUser by xdLink0_N(XdUser::visibleArticles, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The reporter is the owner used for visibility, so changing the reporter also changes who
     * owns access.
     */
    override val permittedOwner: XdUser
        get() = reporter

    /**
     * Attachments are read through the raw "attachments" link name on the underlying entity rather
     * than a typed property declared here.
     */
    override val persistentFiles: XdQuery<XdAttachment>
        get() = entity.getLinks("attachments").asQuery(XdAttachment)
}

/**
 * These are the inverse sides of permittedGroup and permittedUser; CLEAR on both ends means
 * deletion only unlinks, nothing cascades.
 */
val XdUserGroup.securedArticles: XdMutableQuery<XdBaseArticle> by xdLink0_N(XdBaseArticle::permittedGroup, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
val XdUser.visibleArticles: XdMutableQuery<XdBaseArticle> by xdLink0_N(XdBaseArticle::permittedUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
