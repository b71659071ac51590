/*
 * Extends EntitySecurity with the XdEntityType for the entity type T it checks.
 */
package jetbrains.youtrack.core.security

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface PerTypeEntitySecurity<T : XdEntity> : EntitySecurity<T> {
  val xdEntityType: XdEntityType<T>
}
