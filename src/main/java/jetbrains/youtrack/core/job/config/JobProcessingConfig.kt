/*
 * Spring configuration that turns on job processor reporting and job thread-pool autoscaling
 * through their annotations, and registers the two bean factory post-processors that check the
 * declared scopes of job beans.
 */
package jetbrains.youtrack.core.job.config

import jetbrains.youtrack.core.job.autoscale.EnableJobThreadPoolAutoscaling
import jetbrains.youtrack.core.job.report.EnableJobProcessorReporting

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@EnableJobProcessorReporting
@EnableJobThreadPoolAutoscaling
open class JobProcessingConfig {
    @Bean
    open fun jobProcessorScopeValidator() = JobProcessorScopeValidator()

    @Bean
    open fun jobThreadPoolScopeValidator() = JobThreadPoolScopeValidator()
}
