/*
 * Numbers issues per project with a sequence named from the project's entity id plus
 * "nextNumberGenerator", so distinct projects never share a counter and issues stay apart from the
 * article sequence.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject

import org.springframework.stereotype.Component

@Component("revertableIssueNumberProvider")
@LocalScoped
open class RevertableIssueNumberProvider : RevertableProjectDocumentNumberProvider() {
    override val XdProject.sequenceName: String
        get() {
            return "${this.entityId}nextNumberGenerator"
        }
}
