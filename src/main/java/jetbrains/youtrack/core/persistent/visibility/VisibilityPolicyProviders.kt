/*
 * Chooses a VisibilityPolicyProvider per project and delegates policy lookup and project-move
 * checks to it, defaulting to DefaultVisibilityPolicyProvider.
 */
package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class VisibilityPolicyProviders {

    /**
     * Optional: with no provider beans, every project falls back to the default.
     */
    @Autowired(required = false)
    var providers: List<VisibilityPolicyProvider> = emptyList()

    private fun findPolicyProvider(project: XdProject): VisibilityPolicyProvider {
        // The first applicable provider in list order wins; otherwise a fresh default provider is
        // created.
        return providers.find { it.isApplicableTo(project) } ?: DefaultVisibilityPolicyProvider()
    }

    fun getVisibilityPolicy(project: XdProject): VisibilityPolicy {
        return findPolicyProvider(project).getVisibilityPolicy(project)
    }

    fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue): Boolean {
        // Decided by the destination project's provider.
        return findPolicyProvider(newProject).shouldUpdateVisibilityOnProjectChange(oldProject, newProject, issue)
    }

}
