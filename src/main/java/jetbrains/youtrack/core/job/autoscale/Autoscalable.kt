package jetbrains.youtrack.core.job.autoscale

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * A thread pool carrying this is grown from the capacity pool while more than queueSizeThreshold
 * tasks wait, checked every checkIntervalSec seconds.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Autoscalable(val checkIntervalSec: Long = 60L, val queueSizeThreshold: Int = 100)
