/*
 * Enables autoscaling for Spring beans whose class carries the Autoscalable annotation, found
 * through AnnotationUtils.findAnnotation. It does this after each bean is initialized, passing the
 * annotation's check interval and queue threshold to enableAutoscaling. An annotated bean that
 * does not implement JobThreadPoolAutoscalable makes the post-processor throw
 * IllegalStateException, so a wrong annotation is reported rather than ignored.
 */
package jetbrains.youtrack.core.job.autoscale

import jetbrains.youtrack.core.job.autoscale.jmx.JobThreadPoolAutoscalable

import org.springframework.beans.factory.config.BeanPostProcessor
import org.springframework.core.annotation.AnnotationUtils

class AutoscalableAnnotationPostProcessor : BeanPostProcessor {

    /**
     * Nothing is done before initialization, so autoscaling starts only after the bean's init
     * callbacks have run.
     */
    override fun postProcessBeforeInitialization(bean: Any, beanName: String): Any = bean

    override fun postProcessAfterInitialization(bean: Any, beanName: String): Any {
        val annotation = AnnotationUtils.findAnnotation(bean.javaClass, Autoscalable::class.java)
        if (annotation != null) {
            when (bean) {
                is JobThreadPoolAutoscalable -> enableAutoscaling(bean, annotation)
                else -> throw IllegalStateException("Bean ${beanName} is annotated " +
                        "with ${Autoscalable::class.java.simpleName} but does not implement " +
                        JobThreadPoolAutoscalable::class.java.simpleName)
            }
        }
        return bean
    }

    private fun enableAutoscaling(threadPool: JobThreadPoolAutoscalable, annotation: Autoscalable) {
        threadPool.enableAutoscaling(annotation.checkIntervalSec, annotation.queueSizeThreshold)
    }
}
