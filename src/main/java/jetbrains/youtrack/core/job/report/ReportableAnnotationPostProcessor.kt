/*
 * Spring post-processor that, once a bean is initialized, looks up Reportable on its class and
 * starts log reporting at the annotation's interval.
 */
package jetbrains.youtrack.core.job.report

import jetbrains.youtrack.core.job.report.jmx.JobProcessorReporting

import org.springframework.beans.factory.config.BeanPostProcessor
import org.springframework.core.annotation.AnnotationUtils

class ReportableAnnotationPostProcessor : BeanPostProcessor {

    override fun postProcessBeforeInitialization(bean: Any, beanName: String): Any = bean

    override fun postProcessAfterInitialization(bean: Any, beanName: String): Any {
        AnnotationUtils.findAnnotation(bean.javaClass, Reportable::class.java)
            ?.let {
                if (bean !is JobProcessorReporting) {
                    val message = "Bean $beanName is annotated with ${Reportable::class.java.simpleName} " +
                            "but does not implement ${JobProcessorReporting::class.java.simpleName}"
                    // Throws IllegalStateException, aborting creation of the annotated bean.
                    error(message)
                }
                bean.enableReportingInLog(it.intervalSec)
            }
        return bean
    }
}
