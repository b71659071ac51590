/*
 * Names an indexed entity type and its fields; a field may lack an extractor.
 */
package jetbrains.youtrack.textindex.api

interface TextIndexEntityMetaData {
  val entityType: String
  val fieldNames: Array<String>
  fun getFieldTextExtractor(fieldName: String): FieldTextExtractor?
}
