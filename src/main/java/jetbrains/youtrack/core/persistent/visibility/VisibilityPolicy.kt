/*
 * Contract for per-project visibility rules on issues and comments: applying initial visibility,
 * recognising default visibility, permission checks and assertions. VisibilityPolicyProviders
 * hands out an instance for each project.
 */
package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery

/**
 * Policy for visibility application: for issues and comments.
 */
interface VisibilityPolicy {

    /**
     * The default implementation replaces the issue's permitted users and groups with the
     * project's default group, and does nothing when that group is null.
     */
    fun applyVisibility(issue: XdIssue)

    fun applyVisibility(comment: XdComment)

    /** Checks if given entity has the default visibility. */
    fun isAllowedOrDefaultVisibility(entity: XdVisibilityEntity): Boolean

    fun canChangeVisibility(issue: XdIssue, permittedUser: XdQuery<XdUser>, permittedGroup: XdQuery<XdUserGroup>): Boolean

    fun canChangeVisibility(comment: XdComment): Boolean

    fun canAddPublicComment(issue: XdIssue): Boolean

    fun hasUpdateAccessToVisibility(user: XdUser): Boolean

    fun assertVisibility(issue: XdIssue)

    fun assertVisibility(comment: XdComment)

    fun isAllowedCommentVisibility(comment: XdComment): Boolean

}
