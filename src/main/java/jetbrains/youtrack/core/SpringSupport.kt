/*
 * Looks up beans by name through ServiceLocator, either directly or as a read-only property
 * delegate.
 */
package jetbrains.youtrack.core

import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

inline fun <reified Target> getBean(name: String): Target = ServiceLocator.getBean(name) as Target

/**
 * The bean name is the simple class name with its first character lowercased, for example
 * CentralManager becomes centralManager.
 */
inline fun <reified Target> getBean(beanClass: Class<Target>): Target = beanClass.simpleName.let {
    ServiceLocator.getBean(it.take(1).lowercase() + it.drop(1)) as Target
}

inline fun <reified Target> getBean(): Target = Target::class.java.simpleName.let {
    ServiceLocator.getBean(it.take(1).lowercase() + it.drop(1)) as Target
}

/**
 * With no name given, the property's own name is used, and the lookup repeats on every read rather
 * than being cached.
 */
inline fun <reified Target> bean(name: String? = null): ReadOnlyProperty<Any?, Target> {
    return object : ReadOnlyProperty<Any?, Target> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = ServiceLocator.getBean(name
                ?: property.name) as Target
    }
}
