/*
 * Defines the persistent project entity: its companion looks projects up by key and creates new
 * ones together with their own team group and a default project type. Issue numbering is not
 * stored on the entity but delegated to issueNumberProvider, and the visibility policy is computed
 * on each read by the registered policy providers. Per-user pinning lives in separate XdProjectPin
 * records keyed by project and user; isPinned reads them and setPinned creates or updates them.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.applyExplicitArticleOrder
import jetbrains.youtrack.core.persistent.fieldLengthConstraint
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.projectShortNameResolver
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicy
import jetbrains.youtrack.core.persistent.visibility.getVisibilityPolicyProviders
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.lang3.RandomStringUtils

@ApiClass
@ApiDoc("Represents a YouTrack project.")
class XdProject(entity: Entity) : XdIssueFolder(entity) {
  companion object : XdNaturalEntityType<XdProject>("Project", TransientStoreContainer), XdNaturalWrapper {
    /**
     * Matches one or more ASCII letters, digits or underscores, so "MOB_2" matches while "mob-2"
     * or an empty string does not.
     */
    const val PROJECT_SHORT_NAME_REGEX = "[a-zA-Z0-9_]+"

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiDoc("Finds a project by ID.")
    @ApiDocReturns("The project, or null when there are no projects with the specified ID.")
    fun findByKey(@ApiDoc("The ID of the project to search for.") key: String?): XdProject? =
      key?.let { projectShortNameResolver.resolveByShortName(key) }

    override fun naturalWrap(entity: Entity) = XdProject(entity)

    /**
     * super.new runs init before the team is built, so init must set name, from which the team
     * group name is derived. For a project named "Mobile" the group is "Mobile Team", and an
     * existing "Mobile Team" becomes "Mobile Team " plus five random letters. The type is set to
     * DEFAULT after init, replacing any type init assigned.
     */
    override fun new(init: XdProject.() -> Unit): XdProject {
      val project = super.new(init)
      // Every project gets its own team group; a group already holding that name is renamed aside
      val teamGroupName = project.name + " Team"
      val existingGroup = XdUserGroup.find(teamGroupName)
      if (existingGroup != null) {
        existingGroup.name = teamGroupName + " " + RandomStringUtils.randomAlphabetic(5)
      }
      project.team = XdUserGroup.new(teamGroupName)
      project.type = XdProjectType.DEFAULT
      return project
    }
  }

  @get:ApiJsDocIgnore
  var organization by xdLink0_1(XdOrganization::projects, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  var template by xdBooleanProp()

  @ApiDoc("@deprecated, use project.key instead")
  @ApiVisualIgnore
  var shortName by xdRequiredStringProp(unique = true, constraints = fieldLengthConstraint)

  @ApiDoc("The description of the project as shown on the project profile page.")
  var description by xdStringProp()

  var archived by xdBooleanProp()
  var fieldsSorted by xdBooleanProp()
  var isDemo by xdBooleanProp()
  var restricted by xdBooleanProp()

  @get:ApiJsDocIgnore
  @Deprecated("use leader")
  @ApiVisualIgnore
  var createdBy by xdLink0_1(XdUser, onDelete = OnDeletePolicy.FAIL)

  @ApiDoc("The user who is set as the project owner.")
  var leader by xdLink1(XdUser)
  /**
   * The team link is required; deleting the project clears it, while deleting a group still linked
   * as some project's team fails.
   */
  var team by xdLink1(XdUserGroup::teamProjects, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL)
  var defaultVisibilityGroup by xdLink0_1(XdUserGroup)
  val relevantVisibilityGroups by xdLink0_N(XdUserGroup)

  @ApiDoc("Determines which basic features are available for use in a project. Possible values are 'standard' or 'helpdesk'.")
  var type by xdLink1(XdProjectType)

  @ApiDoc("A list of all issues that belong to the project.")
  @ApiVisualIgnore
  val issues by xdChildren0_N(XdIssue::project)

  @ApiDoc("A list of all articles that belong to the project.")
  @ApiSince("2021.4.23500")
  @ApiVisualIgnore
  val articles by xdChildren0_N(XdArticle::project)

  /**
   * For name "Mobile" and short name "MOB" this yields "Mobile (MOB)".
   */
  val displayName: String
    get() = "$name ($shortName)"

  @get:ApiMethod(name = "lastUsedIssueNumber", scopes = [ApiScope.PLUGIN])
  @get:ApiVisualIgnore
  var lastUsedIssueNumber: Long
    get() = issueNumberProvider.getLastUsed(this)
    @ApiMethod(scopes = [ApiScope.PLUGIN]) set(number) {
      issueNumberProvider.setLastUsed(this, number)
    }

  @ApiMethod(scopes = [ApiScope.PLUGIN])
  fun nextIssueNumber(): Long {
    // The number comes from issueNumberProvider, which owns the sequence for this project.
    return issueNumberProvider.next(this)
  }

  val visibilityPolicy: VisibilityPolicy
    get() = getVisibilityPolicyProviders().getVisibilityPolicy(this)

  override fun getQueryProjects(): XdQuery<XdProject> {
    // As an issue folder, a project covers exactly one project, itself.
    return queryOf(this)
  }

  override fun isPinned(user: XdUser): Boolean {
    val pin = XdProjectPin.query(XdProjectPin::project.eq(this).and(XdProjectPin::user.eq(user)))
      .firstOrNull()
    // Both a missing pin record and one with pinned set to false yield false.
    return pin?.pinned ?: false
  }

  override fun setPinned(user: XdUser, value: Boolean) {
    // findOrNew reuses an existing record matching this project and user and only creates one when
    // none exists, so repeated calls update a single pin.
    val pin = XdProjectPin.findOrNew(
      XdProjectPin.query(XdProjectPin::project.eq(this).and(XdProjectPin::user.eq(user)))
    ) {
      // Inside the init block this refers to the new pin, so the project has to be named through
      // the outer label.
      project = this@XdProject
      this.user = user
    }
    pin.pinned = value
  }

  fun applyExplicitArticleOrder(children: Iterable<XdArticle>) {
    // The ordering logic is applied to this project's articles collection.
    articles.applyExplicitArticleOrder(children)
  }
}
