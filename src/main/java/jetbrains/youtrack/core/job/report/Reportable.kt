package jetbrains.youtrack.core.job.report

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * A bean carrying this starts reporting its jobs in the log every intervalSec seconds once created.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Reportable(val intervalSec: Long = 60L)
