package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.isEmpty

class DefaultVisibilityPolicyProvider : VisibilityPolicyProvider {

    /**
     * Never claims a project, so this provider is used only as the fallback in
     * VisibilityPolicyProviders.
     */
    override fun isApplicableTo(project: XdProject) = false

    override fun getVisibilityPolicy(project: XdProject): DefaultVisibilityPolicy {
        return DefaultVisibilityPolicy(project.defaultVisibilityGroup)
    }

    override fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue): Boolean {
        return issue.run {
            // A non-empty visibility on a draft is kept unless it matches the old project's policy
            // defaults.
            if (permittedGroup.isEmpty && permittedUser.isEmpty) {
                // always update if the entity visibility is empty
                true
            } else {
                // otherwise update only a draft issue with default visibility in the old project
                // e.g. user creates an issue draft in old project but didn't change the visibility (used defaults)
                issue.isDraft && oldProject.visibilityPolicy.isAllowedOrDefaultVisibility(issue)
            }
        }
    }

}
