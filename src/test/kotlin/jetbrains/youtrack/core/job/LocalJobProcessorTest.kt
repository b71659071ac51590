/*
 * Tests how job processors use the thread-bound bean container of WebLocalScope. Local processors
 * are created per container and run their jobs with it, the pool takes pending tasks from the
 * containers in turn, and a local bean that depends on other local beans is built in a single
 * container. Each test binds a container only for a block through inContainer. close removes any
 * binding that is left and closes the context.
 */
package jetbrains.youtrack.core.job

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier

import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.config.BeanDefinitionCustomizer

class LocalJobProcessorTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own context and its own
     * single-thread pool.
     */
    private val context = jobContext(JobTestConfig::class.java, TestLocalProcessor::class.java)
    private val timeout = Duration.ofSeconds(5)

    @AfterEach
    fun close() {
        WebLocalScope.removeLocalBeanContainer()
        context.close()
    }

    /**
     * The finally removes the binding even when block throws, so a failing assertion does not
     * leave a container bound to this thread for later code.
     */
    private fun <R> inContainer(container: BeanContainer, block: () -> R): R {
        WebLocalScope.setLocalBeanContainer(container)
        try {
            return block()
        } finally {
            WebLocalScope.removeLocalBeanContainer()
        }
    }

    @Test
    fun `a local processor lives in the submitter's container and runs its jobs with that container`() {
        val (a, b) = BeanContainer() to BeanContainer()
        val seen = CopyOnWriteArrayList<Any?>()
        val processor = inContainer(a) {
            context.getBean(TestLocalProcessor::class.java).also { processor ->
                processor.submit(TestLocalJob { seen += WebLocalScope.getNullableContainer() })
                // The delayed job also records container a, so a delay keeps the submitter's
                // container.
                processor.submitDelayed(TestLocalJob { seen += WebLocalScope.getNullableContainer() }, JobDelay.inMillis(10))
                processor.waitForAll(timeout)
            }
        }
        assertEquals(listOf(a, a), seen)
        // Asking again inside the same container returns the same processor, while another
        // container (next check) gets a different one.
        assertSame(processor, inContainer(a) { context.getBean(TestLocalProcessor::class.java) })
        assertNotSame(processor, inContainer(b) { context.getBean(TestLocalProcessor::class.java) })
        // Creating a local job with no container bound throws IllegalStateException.
        assertThrows<IllegalStateException> { TestLocalJob() }
    }

    @Test
    fun `the pool takes tasks in turn from each container`() {
        val processor = context.getBean(TestGlobalProcessor::class.java)
        // The pool has one thread, so while the Blocker holds it the three jobs below queue up.
        val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
        val order = CopyOnWriteArrayList<String>()
        val (a, b) = BeanContainer() to BeanContainer()
        inContainer(a) { listOf("a1", "a2").forEach { name -> processor.submit(TestJob { order += name }) } }
        inContainer(b) { processor.submit(TestJob { order += "b1" }) }
        blocker.release.countDown()
        processor.waitForAll(timeout)
        // The order is a1, b1, a2 rather than submission order a1, a2, b1. After a1 from container
        // a, the pool takes b1 from b before a2.
        assertEquals(listOf("a1", "b1", "a2"), order)
    }

    @Test
    fun `a local bean that needs other local beans is created in one container`() {
        val names = (1..16).map { "settings$it" }
        // Every bean registered with this customizer is scoped to the "local" container.
        val local = BeanDefinitionCustomizer { it.scope = WebLocalScope.NAME }
        names.forEach { name -> context.registerBean(name, StringBuilder::class.java, Supplier { StringBuilder(name) }, local) }
        // The list bean's supplier fetches all 16 local beans while it is itself being created.
        context.registerBean("notificationProcessor", ArrayList::class.java, Supplier { ArrayList(names.map { context.getBean(it) }) }, local)
        inContainer(BeanContainer()) {
            val all = context.getBean("notificationProcessor") as List<*>
            assertEquals(names, all.map { it.toString() })
            // The entry in the list is the same instance the container returns on its own, so the
            // dependencies were created in the same container.
            assertSame(all[2], context.getBean("settings3"))
        }
    }
}
