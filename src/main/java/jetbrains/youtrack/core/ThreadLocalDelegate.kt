/*
 * Builds per-thread property delegates, so each thread reading or writing the property sees its
 * own value.
 */
package jetbrains.youtrack.core

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun threadLocal(initialValue: Boolean = false): ReadWriteProperty<Any?, Boolean> = object : ReadWriteProperty<Any?, Boolean> {

    // With a false initial value a plain ThreadLocal starts at null, and the getter maps that null
    // to false.
    private val storage = if (initialValue) ThreadLocal.withInitial { initialValue } else ThreadLocal<Boolean>()
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
            storage.get() ?: false

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        // Storing false removes the entry, unless the initial value is true.
        if (value || initialValue) {
            storage.set(value)
        } else {
            storage.remove()
        }
    }
}

fun <T> threadLocal(initialValue: T? = null): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {

    // Every thread starts from the same initialValue reference and keeps its own value after a
    // set.
    private val storage = ThreadLocal.withInitial { initialValue }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = storage.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        storage.set(value)
    }
}
