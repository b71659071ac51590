/*
 * Tests that beans are exported to JMX under names built from their declared type and properties,
 * and that classes exported to JMX must declare a type. A DynamicMBean supplies a name, a type and
 * extra key properties; DynamicMBeanRegister registers it through the exporter bean named
 * "mbeanExporter" in the service context. ManagedResourceDeclarationValidator, registered in a
 * Spring context, fails context start-up for a class that is exported without declaring its type.
 */
package jetbrains.youtrack.core.jmx

import java.util.Hashtable
import javax.management.MBeanServerFactory
import javax.management.MXBean
import javax.management.ObjectName
import jetbrains.youtrack.spring.runtime.serviceContext
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.BeanCreationException
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.jmx.export.MBeanExporter
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.jmx.export.naming.ObjectNamingStrategy

/**
 * The getter of count is exposed as the JMX attribute "Count", which reads 3.
 */
class Counter(override val name: String) : DynamicMBean {
    override val type = "Counter"
    override fun getProperties() = mapOf("scope" to "test")
    val count get() = 3
}

/**
 * Managed but without ManagedResourceType, so the validator rejects it.
 */
@ManagedResource
class Untyped

@ManagedResource
@ManagedResourceType("Job")
class Typed

/**
 * An MXBean interface with no type declaration; Stats, which implements it, is rejected by the
 * validator.
 */
@MXBean
interface StatsMXBean

class Stats : StatsMXBean

class JmxTest {
    @Test
    fun `dynamic MBean is registered through the context's mbeanExporter`() {
        val server = MBeanServerFactory.newMBeanServer()
        val exporter = MBeanExporter().apply {
            setServer(server)
            setEnsureUniqueRuntimeObjectNames(false)
            // Builds the ObjectName from the bean's extra properties plus its type and name, so
            // Counter("hits") becomes test:type=Counter,name=hits,scope=test.
            setNamingStrategy(ObjectNamingStrategy { bean, _ ->
                bean as DynamicMBean
                ObjectName("test", Hashtable(bean.getProperties() + mapOf("type" to bean.type, "name" to bean.name)))
            })
        }
        // DynamicMBeanRegister picks up the exporter registered in the service context under the
        // name "mbeanExporter".
        serviceContext("mbeanExporter" to exporter).use { DynamicMBeanRegister().registerBean(Counter("hits")) }
        assertEquals(3, server.getAttribute(ObjectName("test:type=Counter,name=hits,scope=test"), "Count"))
    }

    @Test
    fun `managed resources and MXBeans must declare their type`() {
        AnnotationConfigApplicationContext(ManagedResourceDeclarationValidator::class.java, Typed::class.java).close()
        for (bad in listOf(Untyped::class.java, Stats::class.java)) {
            val e = assertThrows(BeanCreationException::class.java) {
                AnnotationConfigApplicationContext(ManagedResourceDeclarationValidator::class.java, bad)
            }
            // The root cause is an IllegalStateException naming the offending class.
            assertTrue(e.rootCause is IllegalStateException && e.rootCause!!.message!!.contains(bad.name), e.toString())
        }
    }
}
