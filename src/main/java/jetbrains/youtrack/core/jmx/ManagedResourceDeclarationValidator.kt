/*
 * Spring post-processor that fails bean creation when a class marked for JMX export with
 * ManagedResource or MXBean lacks ManagedResourceType.
 */
package jetbrains.youtrack.core.jmx

import javax.management.MXBean

import org.springframework.beans.factory.config.BeanPostProcessor
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.jmx.export.annotation.ManagedResource

class ManagedResourceDeclarationValidator : BeanPostProcessor {
    override fun postProcessBeforeInitialization(bean: Any, beanName: String): Any {

        validateTypeDefinedFor(bean, ManagedResource::class.java)
        validateTypeDefinedFor(bean, MXBean::class.java)

        // The bean is returned unchanged; this step only validates.
        return bean
    }

    private fun <A : Annotation> validateTypeDefinedFor(bean: Any, annotationType: Class<A>) {
        // findAnnotation also searches superclasses, interfaces and meta-annotations, so inherited
        // markers count.
        val hasExporterAnnotation = AnnotationUtils.findAnnotation(bean.javaClass, annotationType) != null
        if (hasExporterAnnotation) {
            val hasTypeAnnotation = AnnotationUtils.findAnnotation(bean.javaClass, ManagedResourceType::class.java) != null
            // check throws IllegalStateException, which aborts initialization of that bean.
            check(hasTypeAnnotation) {
                "Managed resource type is not specified for bean ${bean.javaClass}. " +
                "Use ${ManagedResourceType::class.java.simpleName} annotation."
            }
        }
    }

}
