/*
 * Registers ReportableAnnotationPostProcessor so Spring enables log reporting for beans annotated
 * with Reportable.
 */
package jetbrains.youtrack.core.job.report

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ReportingConfig {
    @Bean
    open fun reportableAnnotationPostProcessor(): ReportableAnnotationPostProcessor = ReportableAnnotationPostProcessor()
}
