/*
 * Looks up the VisibilityPolicyProviders bean by name via ServiceLocator; JvmName sets the Java
 * class name.
 */
@file:JvmName("VisibilityPolicyProviderKt")

package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getVisibilityPolicyProviders(): VisibilityPolicyProviders {
    return ServiceLocator.getBean("visibilityPolicyProviders") as VisibilityPolicyProviders
}
