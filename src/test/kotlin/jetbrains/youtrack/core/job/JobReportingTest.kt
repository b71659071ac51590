/*
 * Tests what the job processor and its pool expose over JMX and the job report written to the log.
 * JmxTestConfig adds a private MBeanServer and an annotation-driven exporter, so the processor and
 * pool beans of the job context show up there and are looked up by their name key. The context is
 * shared by all tests in the class, so the first test compares counter deltas rather than absolute
 * values, and each test releases its blocker and waits for every job to finish.
 */
package jetbrains.youtrack.core.job

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import javax.management.Attribute
import javax.management.MBeanServer
import javax.management.MBeanServerFactory
import javax.management.ObjectName

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter

@Configuration
open class JmxTestConfig {
    @Bean
    open fun mbeanServer(): MBeanServer = MBeanServerFactory.newMBeanServer()

    @Bean
    open fun exporter(server: MBeanServer) = AnnotationMBeanExporter().apply { setServer(server) }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobReportingTest {
    private val context = jobContext(JobTestConfig::class.java, JmxTestConfig::class.java)
    private val processor = context.getBean(TestGlobalProcessor::class.java)
    private val pool = context.getBean(TestPool::class.java)
    private val server = context.getBean(MBeanServer::class.java)

    @AfterAll
    fun close() = context.close()

    /**
     * single() requires exactly one registered bean with that name key.
     */
    private fun name(bean: String) = server.queryNames(ObjectName("*:name=$bean,*"), null).single()

    @Test
    fun `the processor's counters and print operations show its jobs over JMX`() {
        val jmx = name("processor")
        fun count(attribute: String) = (server.getAttribute(jmx, attribute) as Number).toLong()
        // Counters are cumulative over the shared context, so a snapshot is taken first and only
        // the differences are checked.
        val before = listOf("SubmittedJobCount", "CompletedJobCount", "FailedJobCount", "CanceledJobCount").map(::count)

        val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
        val pending = TestJob { error("boom") }.also { processor.submit(it) }
        val delayed = TestJob().also { processor.submitDelayed(it, JobDelay.inMinutes(1)) }
        // Waits until the blocker counts as running before reading the pending and delayed counts.
        eventually { count("RunningJobCount") == 1L }
        assertEquals(listOf(1L, 1L), listOf("PendingJobCount", "DelayedJobCount").map(::count))
        fun print(operation: String, vararg limit: Int) =
            server.invoke(jmx, operation, limit.toTypedArray(), limit.map { "int" }.toTypedArray()) as String
        assertTrue(print("printRunningJobs", 10).contains(blocker.id.toString()))
        assertTrue(print("printPendingJobs", 10).contains(pending.id.toString()))
        // A delayed job is printed as its id followed by "(" and shows its delay as "delay=1m".
        assertTrue(print("printDelayedJobs").contains("${delayed.id}(").and(print("printDelayedJobs").contains("delay=1m")))

        processor.cancel(delayed.id)
        blocker.release.countDown()
        processor.waitForAll(Duration.ofSeconds(5))
        val after = listOf("SubmittedJobCount", "CompletedJobCount", "FailedJobCount", "CanceledJobCount").map(::count)
        // The blocker and the failing pending job count as submitted, giving 2; the delayed job
        // shows up only as canceled, while completed and failed each rise by 1.
        assertEquals(listOf(2L, 1L, 1L, 1L), after.zip(before) { x, y -> x - y })
        assertEquals(listOf(0L, 0L, 0L), listOf("PendingJobCount", "RunningJobCount", "DelayedJobCount").map(::count))
        // With nothing running, the longest current running time reads 0.
        assertTrue(count("RecentRunningTimeMs") >= 0 && count("MaxCurrentRunningTimeMs") == 0L)
    }

    @Test
    fun `a reportable processor reports its running jobs in the log`() {
        assertTrue(processor.isReportingInLogEnabled())
        // Enabling reporting while it is already enabled throws, so it is disabled before being
        // enabled again.
        assertThrows<IllegalStateException> { processor.enableReportingInLog(60) }
        val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
        val err = System.err
        val log = ByteArrayOutputStream()
        try {
            // stderr is swapped for a buffer so the report can be read, and restored in finally.
            System.setErr(PrintStream(log, true))
            processor.disableReportingInLog()
            processor.enableReportingInLog(3600)
            eventually { log.toString().contains(blocker.id.toString()) }
        } finally {
            System.setErr(err)
            blocker.release.countDown()
            processor.waitForAll(Duration.ofSeconds(5))
        }
        assertTrue(log.toString().contains("Job report:"), log.toString())
    }

    @Test
    fun `maxPoolSize is read and set over JMX`() {
        val jmx = name("pool")
        // MaxPoolSize set over JMX changes the pool's maxPoolSize and maximumPoolSize, and
        // autoscaling reads false for this plain pool.
        server.setAttribute(jmx, Attribute("MaxPoolSize", 3))
        assertEquals(3, pool.maxPoolSize)
        assertEquals(3, server.getAttribute(jmx, "MaxPoolSize"))
        server.setAttribute(jmx, Attribute("MaxPoolSize", 1))
        assertEquals(1, pool.maximumPoolSize)
        assertEquals(false, server.getAttribute(jmx, "AutoscalingEnabled"))
    }
}
