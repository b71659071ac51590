/*
 * Supplies the guest XdUser; Beans.kt resolves it from the userService bean.
 */
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser

interface GuestProvider {
  val guest: XdUser
}
