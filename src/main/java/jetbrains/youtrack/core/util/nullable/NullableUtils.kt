/*
 * Adds an extension that reports whether a nullable receiver holds a value.
 */
package jetbrains.youtrack.core.util.nullable

fun <T : Any> T?.isNotNull(): Boolean = this != null
