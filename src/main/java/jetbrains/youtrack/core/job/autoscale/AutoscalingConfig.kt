/*
 * Spring configuration that supplies the CapacityPool bean and registers the annotation
 * post-processor that enables autoscaling.
 */
package jetbrains.youtrack.core.job.autoscale

import jetbrains.youtrack.core.util.number.orMax
import jetbrains.youtrack.core.util.number.orMin

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class AutoscalingConfig {

    @Bean
    open fun capacityPool(): CapacityPool {
        val halfProcessors = Runtime.getRuntime().availableProcessors() / 2
        // The limit starts from half the processor count, bounded by orMin(1) and orMax(10); for
        // example, 8 processors give 4.
        val maxThreads = halfProcessors.orMin(1).orMax(10)
        return FixedCapacityPool(maxThreads)
    }

    @Bean
    open fun autoscalableAnnotationPostProcessor() = AutoscalableAnnotationPostProcessor()

}
