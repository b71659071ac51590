/*
 * Defines a persisted user group whose companion creates, looks up and names groups, and whose
 * instances link to users, issues, projects and organizations. Groups made through new are added
 * to the roots of XdUserGroupRoot.get(), marked as not all-users and logged to the security log.
 * newAllUsersGroup skips both steps. Members are read through aggregatedUsers, which for the
 * all-users group means every user, and userCount counts that view. Deletion goes through
 * destructor, which refuses the all-users group.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.fieldLengthConstraint
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.ServerLocaleProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.logging.LogFactory

@ApiClass
@ApiDoc("Represents a group of users.")
class XdUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", TransientStoreContainer) {
        internal val securityLog = LogFactory.getLog("security")

        /**
         * The root link and the flag are set before init, so the caller's block can still override
         * them. getSafe lets the log line run even if init left the name unset.
         */
        override fun new(init: XdUserGroup.() -> Unit): XdUserGroup {
            return super.new {
                XdUserGroupRoot.get().roots.add(this)
                allUsersGroup = false
                init()
                securityLog.info("User group ${getSafe(XdUserGroup::name)} created")
            }
        }

        /**
         * The name is assigned before the caller's block, so init can still replace it.
         */
        fun new(name: String, init: XdUserGroup.() -> Unit = {}) = new {
            this.name = name
            init()
        }

        /**
         * Calling super.new directly means this group is not added to roots and its creation is
         * not logged.
         */
        fun newAllUsersGroup(name: String): XdUserGroup {
            return super.new {
                this.name = name
                allUsersGroup = true
            }
        }

        /**
         * Because name is unique, at most one group matches; this returns null when none does.
         */
        fun find(name: String): XdUserGroup? {
            return XdUserGroup.query(XdUserGroup::name eq name).firstOrNull()
        }

        /**
         * Looks up the server locale bean on each call; the result also serves as the default for
         * name.
         */
        fun getAllUsersGroupInLocale(): String {
            val serverLocaleProvider = ServiceLocator.getBean("serverLocaleProvider") as ServerLocaleProvider
            return localizer.getMsgInLocale("youtrack.group.all_users_name", serverLocaleProvider.serverLocale)
        }
    }

    @ApiDoc("The name of the group.")
    var name by xdRequiredStringProp(unique = true, default = { _, _ -> getAllUsersGroupInLocale() }, constraints = fieldLengthConstraint)

    @ApiDoc("The description of the group.")
    var description by xdStringProp()

    /**
     * With FAIL, deleting a group that still links users fails; deleting a user only clears the
     * link.
     */
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)

    var root: XdUserGroupRoot by xdParent(XdUserGroupRoot::roots)

    val permittedIssues by xdLink0_N(XdIssue::permittedGroup, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    @ApiDoc("If the group is the All Users group, this property is `true`.")
    var allUsersGroup by xdBooleanProp()

    var registeredUsersGroup by xdBooleanProp()

    @ApiDoc("If the auto-join option is enabled for the group, this property is `true`.")
    var addNewUser by xdBooleanProp()

    /**
     * FAIL on both sides blocks deleting either the group or a linked project while the link
     * exists.
     */
    val teamProjects: XdMutableQuery<XdProject> by xdLink0_N(XdProject::team, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

    /**
     * For example, if there are 3 users and users is empty, the all-users group still yields all
     * 3.
     */
    val aggregatedUsers: XdQuery<XdUser>
        get() = if (allUsersGroup) XdUser.getAllUsers() else users

    val organizations by xdLink0_N(XdOrganization::groups, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Throwing before super.destructor leaves the all-users group and its links untouched.
     */
    override fun destructor() {
        if (this.allUsersGroup) {
            throw ConstraintsValidationException(UserConstraintValidationException("All Users group can't be deleted"))
        } else {
            val description = description
            if (description == null) {
                securityLog.info("User group $name deleted")
            } else {
                securityLog.info("User group $name ($description) deleted")
            }
            super.destructor()
        }
    }

    /**
     * Counts the aggregated view, so the all-users group reports the total user count.
     */
    val userCount: Long
        get() = aggregatedUsers.size().toLong()

}
