/*
 * Test support for the persistent document types. documentStore builds a store with one
 * DocumentContext registered under three bean names, plus any extra beans and components. newIssue
 * and newArticle create issues and articles with fixed summaries. PlainComment, PlainChannel and
 * PlainAttachment are the simplest concrete subclasses of the abstract comment, channel and
 * attachment types. All helpers create entities, so they run inside a transaction.
 */
package jetbrains.youtrack.core.persistent

import java.io.InputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.EventContextProvider
import jetbrains.youtrack.core.persistent.issue.IssueCustomFieldsPlugin
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.PrincipalManager
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.disk.DiskFileItem

/** The plainest event context, custom fields plugin and principal manager. */
class DocumentContext : EventContextProvider, IssueCustomFieldsPlugin, PrincipalManager {
    /**
     * One field backs both the permanent and the temporary server principal, so unsetting either
     * one clears it.
     */
    private var principal: XdUser? = null
    override val currentTime get() = System.currentTimeMillis()
    /**
     * Always null, so code that reads the current user sees no user.
     */
    override val currentUser: XdUser? get() = null
    override fun setDefaultFiledValues(issue: XdIssue) {}
    override fun setServerPrincipal(user: XdUser) { principal = user }
    override fun setTemporaryServerPrincipal(user: XdUser?) { principal = user }
    /**
     * Returns the principal that was set and then clears it.
     */
    override fun unsetTemporaryServerPrincipal() = principal.also { principal = null }
    override fun unsetServerPrincipal() { principal = null }
    override fun getPrincipal() = principal
}

fun documentStore(vararg beans: Pair<String, Any>, components: List<Class<*>> = emptyList()) = DocumentContext().let {
    // The same DocumentContext serves as event context provider, custom fields plugin and
    // principal manager; extra beans follow these three.
    TestStore("eventContextProvider" to it, "issueCustomFieldsPlugin" to it, "principalManager" to it, *beans, components = components)
}

fun newIssue(reporter: XdUser): XdIssue {
    // Reuses the project with short name "P" if the store has one, so every issue in a store
    // shares it. The first call creates it, with the reporter as leader.
    val project = XdProject.query(XdProject::shortName eq "P").firstOrNull()
            ?: XdProject.new { name = "P"; shortName = "P"; leader = reporter }
    return XdIssue.new(reporter, project) { summary = "s" }
}

fun newArticle(issue: XdIssue) = XdArticle.new {
    // Every article made here gets the issue's reporter and project, summary "a" and number 1 in
    // its project.
    reporter = issue.reporter; updatedBy = issue.reporter; project = issue.project; summary = "a"; numberInProject = 1
}

/** The plainest comment, channel and attachment of the rest of the server. */
class PlainComment(entity: Entity) : XdComment(entity) {
    /**
     * Registers the entity type under its name with TransientStoreContainer.
     */
    companion object : XdNaturalEntityType<PlainComment>("PlainComment", TransientStoreContainer)

    var issue: XdIssue by xdLink1(XdIssue)
    /**
     * Container and project both come from the linked issue; xdLink1 makes that link required when
     * the transaction commits.
     */
    override val container get() = issue
    override var author: XdUser by xdLink1(XdUser)
    override val project get() = issue.project
    override var text by xdStringProp()
    override var usesMarkdown by xdBooleanProp()
    override var created by xdLongProp()
    override var updated by xdLongProp()
    override var updatedBy by xdLink0_1(XdUser)
    override var isPinned by xdBooleanProp()
    override val attachments by xdLink0_N(PlainAttachment)
    override val persistentFiles get() = attachments
    override val permittedGroup by xdLink0_N(XdUserGroup)
    override val permittedUser by xdLink0_N(XdUser)
    /**
     * The author counts as the owner for permission checks.
     */
    override val permittedOwner get() = author
}

class PlainChannel(entity: Entity) : XdChannel(entity) {
    companion object : XdNaturalEntityType<PlainChannel>("PlainChannel", TransientStoreContainer)

    override var name by xdRequiredStringProp()
    override var type by xdRequiredStringProp()
}

/**
 * Declared as the opposite end of PlainAttachment.issue, so adding an attachment to
 * issue.attachments also sets its issue.
 */
val XdIssue.attachments: XdMutableQuery<PlainAttachment> by xdLink0_N(PlainAttachment::issue)

class PlainAttachment(entity: Entity) : XdAttachment(entity) {
    companion object : XdNaturalEntityType<PlainAttachment>("PlainAttachment", TransientStoreContainer)

    var issue: XdIssue? by xdLink0_1(XdIssue::attachments)
    // Attachments here are embedded only in an issue, never in a comment.
    override val embeddedIntoComments get() = XdComment.emptyQuery()
    override val comment: XdComment? get() = null
    override val embeddedIntoDocument get() = issue
    override val document get() = issue
    override var author by xdLink0_1(XdUser)
    override var created by xdLongProp()
    override var updated by xdLongProp()
    override var metaData by xdStringProp()
    override var draft by xdBooleanProp()
    override var removed by xdBooleanProp()
    override var uuid by xdRequiredStringProp()
    override fun setContentWithLicenseCheck(content: InputStream?) { this.content = content }
    // uuid is a required property, so it has to be set before the entity can be committed.
    override fun doInit(author: XdUser?) { this.author = author; secret = "-"; uuid = "-" }
    override fun setContent(diskFileItem: DiskFileItem) { content = diskFileItem.inputStream }
}

/**
 * size is the content length, or 0 when the content is null; the MIME type stays null unless
 * given.
 */
fun newAttachment(name: String, content: ByteArray?, mimeType: String? = null) = PlainAttachment.new {
    doInit(null)
    this.name = name
    this.content = content?.inputStream()
    size = content?.size?.toLong() ?: 0
    this.mimeType = mimeType
}
