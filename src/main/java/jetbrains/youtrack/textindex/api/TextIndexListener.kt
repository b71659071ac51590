/*
 * Receives text-index events: documents added with text, deleted by id, or cleared.
 */
package jetbrains.youtrack.textindex.api

import jetbrains.exodus.entitystore.EntityId

interface TextIndexListener {
  fun documentDeleted(id: EntityId)
  fun documentAdded(id: EntityId, docText: String)
  fun indexCleared()
}
