/*
 * Runs a block with the user as temporary server principal, unsetting it afterwards even when the
 * block throws.
 */
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager

inline fun <R> runAs(user: XdUser, block: () -> R): R {
    try {
        principalManager.setTemporaryServerPrincipal(user)
        return block()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}
