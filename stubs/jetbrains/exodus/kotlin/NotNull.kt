// Stand-in for the entity store's Kotlin helper that unwraps a value that must not be null.
package jetbrains.exodus.kotlin

val <T : Any> T?.notNull: T get() = this ?: throw NullPointerException("Value must not be null")
