/*
 * Wraps the DNQ transient store's transactional call so callers get a cancelling policy filled in
 * by default. Read-write blocks take an explicit policy first and fall back to an optional
 * provider bean; read-only blocks always use the provider.
 */
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.teamsys.dnq.runtime.util.TransientQueryCancellingPolicyProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looked up on each access; the result is null when the bean is absent or is not of this type.
 */
val queryCancellingPolicyProvider: TransientQueryCancellingPolicyProvider?
    get() = ServiceLocator.getOptionalBean("transientQueryCancellingPolicyProvider") as? TransientQueryCancellingPolicyProvider

fun <R> transactional(isNew: Boolean = false, cancellingPolicy: QueryCancellingPolicy? = null, block: (TransientStoreSession) -> R): R {
    // The first argument, false, marks the transaction as writable, while transactionalReadonly
    // passes true.
    return DnqUtils.getTransientStore().transactional(false, cancellingPolicy
            ?: queryCancellingPolicyProvider?.queryCancellingPolicy, isNew, block)
}

fun <R> transactionalReadonly(block: (TransientStoreSession) -> R): R {
    return DnqUtils.getTransientStore().transactional(true, queryCancellingPolicyProvider?.queryCancellingPolicy, false, block)
}

/**
 * Both flush and revert act on the session that DnqUtils reports as current, not on a session
 * passed in.
 */
fun flush() {
    DnqUtils.getCurrentTransientSession().flush()
}

fun revert() {
    DnqUtils.getCurrentTransientSession().revert()
}
