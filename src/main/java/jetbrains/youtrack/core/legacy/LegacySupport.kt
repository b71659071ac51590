/*
 * Helpers that run a block in a transaction on the current transient store, and that flush or
 * revert the current session from inside one.
 */
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider

/**
 * Looked up on each access; null when no such bean exists or it has another type, and then no
 * query-cancelling policy is passed.
 */
val queryCancellingPolicyProvider: TransientQueryCancellingPolicyProvider?
    get() = ServiceLocator.getOptionalBean("transientQueryCancellingPolicyProvider") as? TransientQueryCancellingPolicyProvider

/**
 * The first flag is read-only, here false so changes can be written; transactionalReadonly differs
 * only in passing true.
 */
inline fun <R> transactional(block: TransientStoreSession.() -> R): R =
        DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy, false, block)

inline fun <R> transactionalReadonly(block: TransientStoreSession.() -> R): R =
        DnqUtils.getTransientStore().transactional(true, queryCancellingPolicyProvider?.queryCancellingPolicy, false, block)

fun flush() {
    DnqUtils.getCurrentTransientSession().flush()
}

fun revert() {
    DnqUtils.getCurrentTransientSession().revert()
}
