/*
 * Persists issue folders: a required display name that defaults to a localized placeholder in
 * angle brackets, and an optional blob holding a custom ordering. Subclasses supply the folder's
 * projects and per-user pinning.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.fieldLengthConstraint
import jetbrains.youtrack.core.persistent.xdRequiredStringWithCollapsedSpacesProp
import jetbrains.youtrack.core.persistent.user.XdUser
import java.io.InputStream
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.xdBlobProp

@ApiClass
@ApiJsIgnore
abstract class XdIssueFolder : XdEntity {
  constructor(entity: Entity) : super(entity)
  
  companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder", TransientStoreContainer) {
    // Rebuilt on each read from the localizer, so the placeholder follows the current locale.
    val nullName: String
      get() = "<" + localizer.localizedMsg("IssueFolder.noname") + ">"
  }
  
  
  open var name: String by xdRequiredStringWithCollapsedSpacesProp(default = { _, _ -> nullName }, constraints = fieldLengthConstraint)
  
  var customOrder: InputStream? by xdBlobProp()
  
  abstract fun getQueryProjects(): XdQuery<XdProject>
  
  abstract fun isPinned(user: XdUser): Boolean
  
  abstract fun setPinned(user: XdUser, value: Boolean)
  
  val hasCustomOrder: Boolean
    get() = !(this.isRemoved) && this.customOrder != null
}
