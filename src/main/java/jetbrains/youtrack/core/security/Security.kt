package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

interface Security {
    /**
     * The method returns a collection of projects where a given user has the given permission.
     *
     * @param user            given user
     * @param permission      given permission
     * @param includeArchived whether archived projects are included
     * @return the collection of projects
     */
    fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject>

    fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject>

    fun getOrganizationsUnordered(user: XdUser, permission: Permission): Iterable<XdOrganization>

    /**
     * Checks if a given user has permission to specific action.
     *
     * @param user       given user
     * @param permission given permission
     * @return whether a given user has given permission
     */
    fun hasPermission(user: XdUser, permission: Permission): Boolean

    /**
     * Checks if a given user has permission to specific action in GlobalProject.
     *
     * @param user       given user
     * @param permission given permission
     * @return whether a given user has given permission
     */
    fun hasPermissionInGlobalProject(user: XdUser, permission: Permission): Boolean

    /**
     * Checks if a given user has permission to specific action on the given project.
     *
     * @param user       given user
     * @param permission given permission
     * @param project    given project
     * @return whether a given user has given permission on the given project
     */
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean

    fun hasRole(user: XdUser, role: XdRole): Boolean

    /**
     * Same check as the overload above, with an added project argument.
     */
    fun hasRole(user: XdUser, project: XdProject, role: XdRole): Boolean

    fun getImplementationName(localized: Boolean): String

    fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup)

    fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup)

    /**
     * This overload takes raw entity store entities; the next one takes a typed group query.
     */
    fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>): Boolean

    fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>): Boolean

    /**
     * Default arguments are evaluated on each call: operation is READ, and user is loggedInUser as
     * it is at call time.
     */
    fun isAccessible(entity: XdEntity, operation: Operation = Operation.READ, user: XdUser = loggedInUser): Boolean

    /**
     * Each entry is a fixed combination of three flags. Write entries have read = false. removed =
     * true appears only together with sorted = false, so no entry is both sorted and with removed.
     */
    enum class CustomFieldsAccess(val sorted: Boolean, val read: Boolean, val removed: Boolean) {
        SORTED_WRITE(true, false, false),
        UNSORTED_WRITE(false, false, false),
        SORTED_READ(true, true, false),
        UNSORTED_READ(false, true, false),
        UNSORTED_WRITE_WITH_REMOVED(false, false, true),
        UNSORTED_READ_WITH_REMOVED(false, true, true)
    }
}
