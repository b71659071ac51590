/*
 * Tests how the job processing configuration assembles and checks processors and pools. A pool
 * marked Autoscalable grows its thread count when jobs queue up behind a busy thread and shrinks
 * once the backlog is gone, taking and returning capacity from a FixedCapacityPool. Validators
 * enabled with the job configuration reject, at context start-up, processors and pools declared in
 * the wrong bean scope and Reportable classes that are not processors.
 */
package jetbrains.youtrack.core.job

import java.time.Duration

import jetbrains.youtrack.core.job.autoscale.Autoscalable
import jetbrains.youtrack.core.job.autoscale.FixedCapacityPool
import jetbrains.youtrack.core.job.config.EnableJobProcessing
import jetbrains.youtrack.core.job.report.Reportable
import jetbrains.youtrack.spring.controller.WebLocalScope

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.BeanCreationException
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope

/**
 * Starts with one thread; the queue is checked every second and one waiting job is enough to grow.
 */
@Autoscalable(checkIntervalSec = 1, queueSizeThreshold = 1)
class AutoscaledPool : TestPool(1)

@Configuration
@EnableJobProcessing
open class AutoscalingTestConfig {
    @Bean
    open fun pool() = AutoscaledPool()

    @Bean
    open fun processor(pool: JobThreadPool) = TestGlobalProcessor(pool)
}

@Configuration
open class SingletonLocalProcessorConfig {
    @Bean
    open fun localProcessor(pool: JobThreadPool) = TestLocalProcessor(pool)
}

@Configuration
open class LocalGlobalProcessorConfig {
    @Bean
    @Scope(WebLocalScope.NAME)
    open fun globalProcessor(pool: JobThreadPool) = TestGlobalProcessor(pool)
}

/**
 * Declaring the pool as prototype is rejected, since pools must be singletons.
 */
@Configuration
@EnableJobProcessing
open class PrototypePoolConfig {
    @Bean
    @Scope(BeanDefinition.SCOPE_PROTOTYPE)
    open fun pool() = TestPool(1)
}

/**
 * Marked Reportable but not a processor, so bean creation fails.
 */
@Reportable
class NotReporting

class JobProcessingConfigTest {
    @Test
    fun `an autoscalable pool grows under a backlog and gives the capacity back`() {
        jobContext(AutoscalingTestConfig::class.java).use { context ->
            val pool = context.getBean(AutoscaledPool::class.java)
            val capacity = context.getBean(FixedCapacityPool::class.java)
            val processor = context.getBean(TestGlobalProcessor::class.java)
            assertTrue(pool.getAutoscalingEnabled())
            assertTrue(processor.isReportingInLogEnabled())

            // The blocker holds the single thread, so the two backlog jobs wait and the pool grows
            // to two threads.
            val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
            val backlog = List(2) { TestJob().also(processor::submit) }
            eventually { pool.maxPoolSize == 2 }
            // the backlog runs on the added thread while the blocker holds the first
            backlog.forEach { processor.waitFor(it.id, Duration.ofSeconds(5)) }
            // While autoscaling is on, setting maxPoolSize by hand throws.
            assertThrows<IllegalStateException> { pool.maxPoolSize = 5 }
            // Once the backlog is done the pool shrinks to one thread and hands its capacity back,
            // leaving the full limit free.
            eventually { pool.maxPoolSize == 1 && capacity.getCapacityLeft() == capacity.limit }
            // The blocker is released only after the shrink, so the pool shrinks while its first
            // thread is still busy.
            blocker.release.countDown()
        }
    }

    @Test
    fun `the validators stop a context whose processors or pools have the wrong scope`() {
        listOf(SingletonLocalProcessorConfig::class.java, LocalGlobalProcessorConfig::class.java).forEach {
            // A singleton local processor and a web-local global processor are both refused with a
            // "can be created only in" message.
            val e = assertThrows<IllegalStateException> { jobContext(JobTestConfig::class.java, it) }
            assertTrue(e.message!!.contains("can be created only in"), e.message)
        }
        val e = assertThrows<IllegalStateException> { jobContext(PrototypePoolConfig::class.java) }
        assertEquals(true, e.message?.startsWith("JobThreadPool pool can be created only in singleton scope"), e.message)
        assertThrows<BeanCreationException> { jobContext(JobTestConfig::class.java, NotReporting::class.java) }
    }
}
