/*
 * An entity that carries a mutable secret string property.
 */
package jetbrains.youtrack.core.persistent

interface SecretProviderEntity {
    var secret: String
}
