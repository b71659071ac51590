/*
 * Placed on a configuration class, it imports AutoscalingConfig, which supplies the capacity pool
 * and the annotation post-processor.
 */
package jetbrains.youtrack.core.job.autoscale

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

@Import(AutoscalingConfig::class)
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EnableJobThreadPoolAutoscaling
