/*
 * Numbers articles per project: the sequence name joins the project's entity id with a suffix, so
 * each project gets its own counter, separate from the issue-number sequence of the same project.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject

import org.springframework.stereotype.Component

@Component("revertableArticleNumberProvider")
@LocalScoped
open class RevertableArticleNumberProvider : RevertableProjectDocumentNumberProvider() {
    override val XdProject.sequenceName: String
        get() = "${this.entityId}nextArticleNumberGenerator"
}
