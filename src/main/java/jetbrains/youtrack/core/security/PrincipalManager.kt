/*
 * Contract for setting, temporarily swapping and clearing the server principal user, and for
 * reading the current one.
 */
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser

interface PrincipalManager {

    fun setServerPrincipal(user: XdUser)
    fun setTemporaryServerPrincipal(user: XdUser?)
    fun unsetTemporaryServerPrincipal(): XdUser?
    fun unsetServerPrincipal()
    fun getPrincipal(): XdUser?

}
