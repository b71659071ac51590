package jetbrains.youtrack.core.security

/**
 * Annotation is used to indicate that {@link EntitySecurity} is not required
 * Should only be applied to the internal implementations of property accessors.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class AllowAllSecurity
