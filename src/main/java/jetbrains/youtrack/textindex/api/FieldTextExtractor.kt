/*
 * Extracts one field's text from an entity; fields are non-title by default.
 */
package jetbrains.youtrack.textindex.api

import jetbrains.exodus.entitystore.Entity

interface FieldTextExtractor {
  fun getText(entity: Entity): String
  val isTitleField: Boolean
    get() = false
}
