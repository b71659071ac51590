/*
 * Stores a name owned by a project as a child entity. The required name is unique across all
 * records, so a name maps to at most one project.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

class XdProjectHistoricalName : XdEntity {
  constructor(entity: Entity) : super(entity)
  
  companion object : XdNaturalEntityType<XdProjectHistoricalName>("ProjectHistoricalName", TransientStoreContainer) {
  
  }
  
  var project: XdProject by xdParent(XdProject::historicalNames)
  var name: String by xdRequiredStringProp(unique = true)
}
