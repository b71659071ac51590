package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size

/**
 * Default visibility policy. Limits issue visibility to the given default visibility group, if any.
 */
class DefaultVisibilityPolicy(val defaultVisibilityGroup: XdUserGroup?) : VisibilityPolicy {

    /**
     * When defaultVisibilityGroup is null the issue is left as is; otherwise its permitted users
     * and groups are replaced by that single group.
     */
    override fun applyVisibility(issue: XdIssue) {
        defaultVisibilityGroup?.let {
            issue.permittedGroup.clear()
            issue.permittedUser.clear()
            issue.permittedGroup.add(it)
        }
    }

    override fun applyVisibility(comment: XdComment) {
        // do nothing
    }

    /**
     * Determines if the entity has the default visibility, e.g. a draft issue whose visibility
     * the user didn't change: no permitted users and only the default visibility group.
     */
    override fun isAllowedOrDefaultVisibility(entity: XdVisibilityEntity): Boolean {
        // The size check runs first, so first() never sees an empty query. With a null default
        // group this is false for any entity with a group.
        return entity.permittedUser.isEmpty &&
                entity.permittedGroup.size() == 1 &&
                entity.permittedGroup.first() == defaultVisibilityGroup
    }

    /**
     * The default policy permits every change.
     */
    override fun canChangeVisibility(issue: XdIssue, permittedUser: XdQuery<XdUser>, permittedGroup: XdQuery<XdUserGroup>): Boolean {
        return true
    }

    override fun canChangeVisibility(comment: XdComment): Boolean {
        return true
    }

    override fun canAddPublicComment(issue: XdIssue): Boolean {
        return true
    }

    override fun assertVisibility(issue: XdIssue) {
        // do nothing
    }

    override fun assertVisibility(comment: XdComment) {
        // do nothing
    }

    override fun isAllowedCommentVisibility(comment: XdComment): Boolean {
        return true
    }

    override fun hasUpdateAccessToVisibility(user: XdUser): Boolean {
        return true
    }

}
