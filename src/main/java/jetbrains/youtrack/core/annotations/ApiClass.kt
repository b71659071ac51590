package jetbrains.youtrack.core.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Retained at runtime so these flags can be read by reflection on annotated classes.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiClass(
    /**
     * whether an annotated class may have no members
     */
    val allowNoMembers: Boolean = false,
    /**
     * whether the search for extension properties of the annotated class is disabled
     */
    val disableExtensionPropertiesSearch: Boolean = false
)
