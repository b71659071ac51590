/*
 * Fetches the registry bean by name, built from the class name with a lowercased first letter,
 * here "logicalDeleteEntityHandlerRegistry", which is Spring's default name for the @Service
 * class.
 */
@file:JvmName("LogicalDeleteEntityHandlerRegistryKt")

package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getLogicalDeleteEntityHandlerRegistry() : LogicalDeleteEntityHandlerRegistry {
    val className = LogicalDeleteEntityHandlerRegistry::class.java.simpleName
    val beanName = className.take(1).lowercase() + className.drop(1)
    return ServiceLocator.getBean(beanName) as LogicalDeleteEntityHandlerRegistry
}
