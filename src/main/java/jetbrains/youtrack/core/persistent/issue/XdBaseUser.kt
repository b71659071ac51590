/*
 * Maps a stored user entity to typed login, password, email, name and jabber properties through
 * kotlinx.dnq delegates. The companion serves as both its legacy entity type and the natural
 * wrapper for raw entities.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdBaseUser(entity: Entity) : XdEntity(entity) {
  var login by xdRequiredStringProp(unique = true, default = { _, _ -> "<no user>" })
  var password by xdRequiredStringProp()

  var email by xdStringProp()
  var fullName by xdRequiredStringProp()
  var jabberAccountName by xdStringProp()

  companion object : XdLegacyEntityType<BaseUserImpl, XdBaseUser>(), XdNaturalWrapper {
    // Builds a plain XdBaseUser around the given entity, never a subclass instance.
    override fun naturalWrap(entity: Entity): XdBaseUser = XdBaseUser(entity)
  }
}
