/*
 * Class-level annotation holding a name string, kept at runtime so reflection can read it.
 */
package jetbrains.youtrack.core.jmx

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceName(val value: String)
