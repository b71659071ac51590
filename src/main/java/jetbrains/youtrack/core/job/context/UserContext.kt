/*
 * Runs the execution with the given user as a temporary server principal, unsetting it in finally
 * even when execution throws.
 */
package jetbrains.youtrack.core.job.context

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager

class UserContext(private val user: XdUser) : ChainedExecutionContext() {
    override fun doApply(execution: () -> Unit) = try {
        principalManager.setTemporaryServerPrincipal(user)
        execution()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}
