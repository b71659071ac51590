/*
 * Issues per-project issue numbers through the plain sequential provider.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject

import org.springframework.stereotype.Component

@LocalScoped
@Component("sequentialIssueNumberProvider")
class SequentialIssueNumberProvider : SequentialProjectDocumentNumberProvider() {
    /**
     * The project's entity id prefix keeps each project's sequence separate.
     */
    override val XdProject.sequenceName get() = entityId.toString() + "nextNumberGenerator"
}
