package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * Beans of this type are collected by VisibilityPolicyProviders, and the first one whose
 * isApplicableTo returns true is used.
 */
interface VisibilityPolicyProvider {

    /**
     * @return true if this provider handles the given project.
     */
    fun isApplicableTo(project: XdProject): Boolean

    /**
     * The fallback provider is called here even for projects it did not claim.
     */
    fun getVisibilityPolicy(project: XdProject): VisibilityPolicy

    /**
     * Determines if the entity requires visibility update on the specified project change.
     * The most basic implementation could look like this:
     * `return issue.permittedUser.isEmpty && issue.permittedGroup.isEmpty`
     *
     * @return true if the entity visibility should be updated when it is moved to the new project
     */
    fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue): Boolean

}
