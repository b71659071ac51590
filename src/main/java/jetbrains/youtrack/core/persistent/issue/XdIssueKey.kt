/*
 * Identifies an issue by its project and its number within that project. findDocument resolves the
 * key back to the issue, or to null when the project has no issue with that number.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdProjectDocumentKey
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class XdIssueKey : XdProjectDocumentKey {
  constructor(entity: Entity) : super(entity)
  
  companion object : XdNaturalEntityType<XdIssueKey>("IssueKey", TransientStoreContainer) {
  
  }
  
  override fun findDocument(): XdProjectDocument? = this.project.issues.query(XdIssue::numberInProject eq this.numberInProject).firstOrNull()
  
}
