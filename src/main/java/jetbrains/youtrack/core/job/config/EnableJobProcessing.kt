/*
 * Annotating a configuration class with this imports JobProcessingConfig at runtime, which brings
 * in its two scope validators and the job features it enables.
 */
package jetbrains.youtrack.core.job.config

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@Import(JobProcessingConfig::class)
annotation class EnableJobProcessing
