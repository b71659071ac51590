/*
 * Installs a bean container for the current thread only while a block runs, optionally wrapping
 * that block in a transaction.
 */
package jetbrains.youtrack.core

import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope

fun withBeanContainer(beanContainer: BeanContainer, action: () -> Unit) {
    WebLocalScope.setLocalBeanContainer(beanContainer)
    try {
        action()
    } finally {
        // This runs in finally, so the container is removed even when the action throws.
        WebLocalScope.removeLocalBeanContainer()
    }
}

fun withBeanContainerTransactional(beanContainer: BeanContainer, action: () -> Unit) =
        withBeanContainer(beanContainer) { transactional { action() } }
