/*
 * Read-only holder for a typed configuration value.
 */
package jetbrains.youtrack.core.configuration

interface Parameter<T> {
    val value: T
}
