package jetbrains.youtrack.core.job.report

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

/**
 * Placing this on a configuration class imports ReportingConfig, which starts reporting of
 * Reportable beans.
 */
@Import(ReportingConfig::class)
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EnableJobProcessorReporting
