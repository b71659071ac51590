/*
 * Registers dynamic MBeans through the Spring MBean exporter, which is looked up by name on every
 * call.
 */
package jetbrains.youtrack.core.jmx

import jetbrains.youtrack.spring.runtime.ServiceLocator

import mu.KLogging

import org.springframework.jmx.export.MBeanExporter
import org.springframework.stereotype.Component

@Component
class DynamicMBeanRegister {

    companion object : KLogging()

    /**
     * No exporter bean is needed until the first registration.
     */
    private val exporter: MBeanExporter
        get() = ServiceLocator.getBean("mbeanExporter") as MBeanExporter

    /**
     *  Registers dynamic MBean
     */
    fun registerBean(bean: DynamicMBean) {
        exporter.registerManagedResource(bean)
    }

}
