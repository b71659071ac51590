/*
 * Wraps a stored issue entity and maps its fields and links onto typed properties. The companion's
 * new() sets reporter and project, fills defaults through doInit, runs the caller's init block,
 * and can then reset visibility. An issue is a draft while draftOwner is set, and summary,
 * numberInProject and created are enforced only once it is not. idReadable, title and getUrl are
 * built from the project's shortName and numberInProject. A thread-local flag in the companion
 * lets the current thread switch updates off and back on.
 */
package jetbrains.youtrack.core.persistent.issue

import java.net.URL

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiMpsType
import jetbrains.youtrack.core.annotations.ApiMpsTypes
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.EntityContainer
import jetbrains.youtrack.core.persistent.XdAttachment
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdReaction
import jetbrains.youtrack.core.persistent.XdReactionsContainer
import jetbrains.youtrack.core.persistent.XdTextContainer
import jetbrains.youtrack.core.persistent.XdUpdateAware
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import webr.framework.controller.BaseApplication

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

@ApiClass
@ApiDoc("Represents an issue in YouTrack.")
class XdIssue(entity: Entity) : XdEntity(entity), XdVisibilityEntity,
  XdTextContainer, XdReactionsContainer, EntityContainer<Entity>, XdProjectDocument, XdUpdateAware {

  companion object : XdNaturalEntityType<XdIssue>("Issue", TransientStoreContainer), XdNaturalWrapper, KLoggable {
    override val logger: KLogger = logger()
    /**
     * Matches ids such as "ABC_1-42": letters, digits or underscores, a hyphen, then digits. It
     * has no anchors, so it also matches inside longer text.
     */
    const val ISSUE_ID_REGEX = "[a-zA-Z0-9_]+-\\d+"

    val summaryFieldName = "summary"
    val descriptionFieldName = "description"

    const val SUMMARY_SIZE_LIMIT = 512
    /**
     * 500 * 1024 evaluates to 512000.
     */
    const val DESCRIPTION_SIZE_LIMIT = 500 * 1024

    val securityLogger = logger("security")

    /**
     * Defaults from doInit are set before init runs, so init can override them. Visibility is
     * reset last, so it also drops visibility that init set; clone passes false to keep it.
     */
    fun new(reporter: XdUser, project: XdProject, resetAccess: Boolean = true, init: (XdIssue.() -> Unit) = {}): XdIssue = super.new {
      this.reporter = reporter
      this.project = project
      doInit(reporter)
      init()
      if (resetAccess) removeVisibilitySettings()
    }

    /**
     * In-memory filter that keeps only issues that are neither drafts nor deleted.
     */
    val INMEMORY_DRAFT_AND_DELETED_FILTER: (XdIssue) -> Boolean = { !it.isDraft && !it.deleted }

    /*
     * The value is required only once the issue is no longer a draft
     */
    private fun <T> requiredForNonDrafts(): PropertyConstraintBuilder<XdIssue, T>.() -> Unit = { requireIf { !isDraft } }

    /**
     * Adds IssueSummaryConstraint to the property instead of using requireIf; the summary rule
     * lives in that class.
     */
    private fun requiredNonBlankForNonDrafts(): PropertyConstraintBuilder<XdIssue, String?>.() -> Unit = { constraints.add(IssueSummaryConstraint()) }

    override fun naturalWrap(entity: Entity): XdIssue {
      return XdIssue(entity)
    }

    // set to true in the current thread while updates are disabled
    private val DISABLE_UPDATE = ThreadLocal<Boolean>()

    /**
     * An unset value counts as enabled, so a thread that never called setUpdateEnabled has updates
     * on.
     */
    fun isUpdateEnabled(): Boolean {
      return DISABLE_UPDATE.get() != true
    }

    /**
     * Enabling removes the entry instead of storing false. Calls do not nest: one true re-enables
     * updates however many false calls came before.
     */
    fun setUpdateEnabled(value: Boolean) {
      if (value) {
        DISABLE_UPDATE.remove()
      } else {
        DISABLE_UPDATE.set(true)
      }
    }
  }

  override val wrappedEntity: Entity = entity

  /**
   * Null means unresolved; isResolved is derived from this value alone.
   */
  @ApiDoc("The date and time when the issue was assigned a state that is considered to be resolved.")
  @ApiMpsType(ApiMpsTypes.INSTANT)
  var resolved by xdNullableLongProp()

  @ApiDoc("The text that is entered as the issue summary.")
  override var summary by xdStringProp(constraints = requiredNonBlankForNonDrafts())

  @ApiDoc("The issue number in the project.")
  override var numberInProject by xdLongProp(constraints = requiredForNonDrafts())

  @ApiDoc("The text that is entered as the issue description.")
  override var description by xdBlobStringProp()

  override var usesMarkdown by xdBooleanProp()

  /**
   * Alias for description, so reads and writes hit the same stored blob.
   */
  override var markupText: String?
    get() = description
    set(value) {description = value}

  @ApiDoc("The date when the issue was created.")
  @ApiMpsType(ApiMpsTypes.INSTANT)
  override var created: Long by xdLongProp(constraints = requiredForNonDrafts())

  @ApiDoc("The date when the issue was last updated.")
  @ApiMpsType(ApiMpsTypes.INSTANT)
  override var updated: Long by xdLongProp()

  @ApiDoc("The user who last updated the issue.")
  override var updatedBy: XdUser by xdLink1(XdUser)

  @ApiDoc("The number of votes for an issue. For vote-related methods, see User.canVoteIssue, User.voteIssue, User.canUnvoteIssue, and User.unvoteIssue.")
  var votes: Int by xdIntProp()

  @ApiDoc("The project to which the issue is assigned.")
  override var project: XdProject by xdParent(XdProject::issues)

  @ApiDoc("The channel used by the reporter to create the ticket. Possible values are 'FeedbackForm' for online forms or 'MailboxChannel' for email.")
  override var channel: XdChannel? by xdLink0_1(XdChannel, onTargetDelete = OnDeletePolicy.CLEAR)

  @ApiDoc("\nThe user who reported (created) the issue.\n@example\nissue.fields.Assignee = issue.reporter;\n    ")
  override var reporter: XdUser by xdLink1(XdUser)

  /**
   * Optional, unlike reporter, and cleared when the linked user is deleted.
   */
  var creator: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

  @ApiDoc("When true, the ticket was created by a reporter who was not logged in to YouTrack when they submitted the support request.")
  var unauthenticatedReporter: Boolean by xdBooleanProp()

  /**
   * Ownership for visibility checks is always the reporter.
   */
  override val permittedOwner: XdUser
    get() = reporter

  override var deleted by xdBooleanProp()

  override var deletedTime: Long? by xdNullableLongProp()

  /**
   * Paired with XdUser.draft. Deleting the issue clears the user's side; deleting the owning user
   * deletes the draft. isDraft depends only on this link.
   */
  var draftOwner: XdUser? by xdLink0_1(XdUser::draft, dbPropertyName = "draftOwner", dbOppositePropertyName = "draft",
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

  var parent: XdIssue? by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

  var jiraVisibleId: String? by xdStringProp()

  var liveCommentsCount: Int by xdIntProp()

  @Deprecated("Replaced with emailThreads")
  val notifiedUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

  override val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::permittedIssues)

  override val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser::permittedIssues)

  /**
   * Deleting the issue also deletes its XdIssueKey entries, while deleting a key only unlinks it.
   */
  override val projectTrace: XdMutableQuery<XdIssueKey> by xdLink0_N(XdIssueKey,
    onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

  @ApiVisualIgnore
  @ApiJsIgnore
  var duplicateCluster by xdLongProp()

  override var reactionOrder: String? by xdStringProp()

  override val reactions: XdMutableQuery<XdReaction> by xdLink0_N(XdReaction, onTargetDelete = OnDeletePolicy.CLEAR)

  /**
   * Two-sided with mentionedInIssues below; either end's deletion clears the link rather than
   * deleting the other issue.
   */
  override val mentionedIssues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue::mentionedInIssues,
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  override val mentionedUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser,
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  override val mentionedArticles: XdMutableQuery<XdArticle> by xdLink0_N(XdArticle::mentionedInIssues,
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  val mentionedInArticles: XdMutableQuery<XdArticle> by xdLink0_N(XdArticle::mentionedIssues,
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  /**
   * One-directional link with no opposite property, unlike mentionedIssues.
   */
  override val allMentionedIssues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

  override val allMentionedArticles: XdMutableQuery<XdArticle> by xdLink0_N(XdArticle, onTargetDelete = OnDeletePolicy.CLEAR)

  val mentionedInIssues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue::mentionedIssues,
    onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  val isResolved
    get() = (resolved != null)

  /**
   * Every draft gets the same "Issue.Draft". Otherwise, shortName "ABC" and number 17 give
   * "ABC-17"; number 0, as set by doInit, gives "ABC-???".
   */
  override val idReadable
    get() =
      if (this.isDraft) "Issue.Draft"
      else {
        val number = numberInProject.let { if (it > 0) it.toString() else "???" }
        "${this.project.shortName}-$number"
      }

  val title
    get() = buildString((summary?.length ?: 0) + 16) {
      append(summary)
      append(" : ")
      append(idReadable)
    }

  /**
   * An issue draft has a draftOwner.
   */
  val isDraft get() = draftOwner != null

  /**
   * Requires that the issue is not a draft, not created in the current transaction, and not
   * deleted.
   */
  fun isReported() = !isDraft && !isNew && !deleted

  /**
   * True when the issue is not a draft and either has just stopped being a draft or is new.
   */
  val becomesReported: Boolean get() = draftOwner == null && ((getOldValue(
    XdIssue::draftOwner) != null) || this.isNew)

  override val entityLocalId: Long
    get() = entityId.localId

  /**
   * created and updated share one timestamp. updatedBy prefers the event context's current user
   * and falls back to reporter; if both are null it is left unset. Default custom field values are
   * applied last.
   */
  fun doInit(reporter: XdUser?) {
    summary = null
    description = null
    votes = 0
    numberInProject = 0
    val now = getEventContextProvider().currentTime
    updated = now
    (getEventContextProvider().currentUser ?: reporter)?.let { updatedBy = it }
    created = now

    getIssueCustomFieldsPlugin().setDefaultFiledValues(this)
  }

  /**
   * The copy keeps the reporter and starts with numberInProject 0 from doInit. Visibility sets are
   * merged with addAll. Anything beyond the copied fields is left to the copy handlers, which get
   * both source and copy.
   */
  fun clone(targetProject: XdProject = project): XdIssue {
    val issue = XdIssue.new(reporter, targetProject, false)
    issue.summary = summary
    issue.description = description
    issue.usesMarkdown = usesMarkdown
    issue.permittedGroup addAll permittedGroup
    issue.permittedUser addAll permittedUser
    issue.channel = channel
    issue.creator = creator
    issue.unauthenticatedReporter = unauthenticatedReporter

    getIssueCopyHandlers().handle(this, issue)

    return issue
  }

  /**
   * Read through the raw "attachments" link on the underlying entity rather than a declared
   * delegate.
   */
  override val persistentFiles: XdQuery<XdAttachment>
    get() = this.entity.getLinks("attachments").asQuery(XdAttachment)

  fun getUrl(relative: Boolean = false): String {
    // The request's context path is used only for relative URLs during request processing;
    // otherwise the configured base URL is used.
    val prefix = if (relative && BaseApplication.isInsideRequestProcessing()) BaseApplication.getNotNullRequest().contextPath else XdNotificationsConfig.get().baseUrl
    // Drafts are addressed by entityId because idReadable is identical for all drafts; helpdesk
    // projects use the tickets path.
    val url = when {
      isDraft      -> "$prefix/newIssue?draftId=$entityId"
      project.type == XdProjectType.HELPDESK -> "$prefix/tickets/$idReadable"
      else         -> "$prefix/issue/$idReadable"
    }
    // For example, with a base URL whose path is /youtrack, "…/youtrack/issue/ABC-17" is reduced
    // to "/youtrack/issue/ABC-17".
    return if (relative) {
      // Resolving against baseUrl and keeping the path and query drops scheme and host, so the
      // result always starts with "/".
      URL(URL(XdNotificationsConfig.get().baseUrl), url).file
    } else {
      url
    }
  }

  /**
   * getSafe yields null when no project is linked, and error then throws IllegalStateException
   * naming the entity id. Otherwise the project hands out its next number.
   */
  fun resetNumberInProject() {
    val project = getSafe(XdIssue::project)
                  ?: error("No project for issue $entityId")
    this.numberInProject = project.nextIssueNumber()
  }

}
