/*
 * Shared fixtures for the job tests: a pool of a given size, a global and a local processor, jobs
 * that only run a lambda, a Blocker job that occupies a thread, a Spring configuration and a
 * polling helper. Tests build a context from JobTestConfig with jobContext and get the processors
 * from it. To queue jobs behind each other, a test submits a Blocker and waits on awaitStarted.
 * Because the pool has one thread, the jobs submitted next stay pending until the test counts down
 * release.
 */
package jetbrains.youtrack.core.job

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.config.EnableJobProcessing
import jetbrains.youtrack.spring.controller.WebLocalScope

import org.junit.jupiter.api.Assertions.assertTrue
import org.springframework.beans.factory.config.CustomScopeConfigurer
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Open so tests can subclass it; the size is wrapped in an IntParameter for the base pool.
 */
open class TestPool(size: Int) : AbstractJobThreadPool("test-pool", IntParameter(size))

class TestGlobalProcessor(pool: JobThreadPool) : AbstractGlobalJobProcessor<GlobalJob>(pool)

/**
 * Created per bean container of the "local" scope, which JobTestConfig.localScope registers.
 */
@LocalScoped
class TestLocalProcessor(pool: JobThreadPool) : AbstractLocalJobProcessor<LocalJob>(pool)

class TestJob(private val block: () -> Unit = {}) : GlobalJob() {
    override fun execute() = block()
}

class TestLocalJob(private val block: () -> Unit = {}) : LocalJob() {
    override fun execute() = block()
}

/** Holds its thread until released, so the jobs after it stay pending. */
class Blocker : GlobalJob() {
    /**
     * Counted down once execute has begun, so a test knows the pool's thread is taken.
     */
    val started = CountDownLatch(1)
    /**
     * The 10-second timeout on the await frees the thread even if a test never releases it.
     */
    val release = CountDownLatch(1)
    override fun execute() {
        started.countDown()
        release.await(10, SECONDS)
    }

    /**
     * Fails the test if the job has not started within 5 seconds; apply returns the Blocker so the
     * call can be chained after submit.
     */
    fun awaitStarted() = apply { assertTrue(started.await(5, SECONDS)) }
}

/** @EnableJobProcessing with one pool of one thread, one global processor and the "local" scope registered. */
@Configuration
@EnableJobProcessing
open class JobTestConfig {
    @Bean
    open fun pool() = TestPool(1)

    @Bean
    open fun processor(pool: JobThreadPool) = TestGlobalProcessor(pool)

    /**
     * Static, so Spring can create this scope-registering post-processor before the configuration
     * instance and register the scope before any bean of it is requested.
     */
    companion object {
        @Bean
        @JvmStatic
        fun localScope() = CustomScopeConfigurer().apply { addScope(WebLocalScope.NAME, WebLocalScope()) }
    }
}

fun jobContext(vararg classes: Class<*>) = AnnotationConfigApplicationContext(*classes)

/**
 * The condition is checked before each 10 ms sleep, so a condition that already holds returns at
 * once; once timeoutMs has passed the assertion fails with the message.
 */
fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue(System.currentTimeMillis() < end, "condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}
