/*
 * Checks the concurrency helpers: future waiting with a deadline and a timeout message, latch
 * waiting, graceful executor shutdown, lock helpers and thread naming. The timeouts are short and
 * the blocking tasks are released or interrupted, so that no test leaves a thread running.
 */
package jetbrains.youtrack.core.util.concurrent

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConcurrencyHelpersTest {
    @Test
    fun `awaitFuture waits on one deadline and reports the configured message`() {
        val done = CompletableFuture.completedFuture(1)
        val pending = CompletableFuture<Int>()
        // Completed futures return at once, and the returned elapsed time is below the one-second
        // limit.
        assertTrue(awaitFuture(Duration.ofSeconds(1)).untilAllDone(listOf(done, done)) < Duration.ofSeconds(1))
        assertTrue(pending.isActive())
        val timeout = Duration.ofMillis(20)
        // The default message names the timeout as given, here 20ms.
        assertEquals("Condition is not met after timeout period of 20ms",
            assertThrows(TimeoutException::class.java) { awaitFuture(timeout).untilDone(pending) }.message)
        assertEquals("slow", assertThrows(TimeoutException::class.java) {
            awaitFuture(timeout).withTimeoutMessage { "slow" }.untilDone(pending)
        }.message)
        // Cancels the future that never completed, and the next line shows it is no longer active.
        pending.cancel(true)
        assertFalse(pending.isActive())
    }

    @Test
    fun `awaitAtMost throws when the latch is not released in time`() {
        // A latch already at zero returns without waiting.
        CountDownLatch(0).awaitAtMost(Duration.ofMillis(1))
        val e = assertThrows(TimeoutException::class.java) { CountDownLatch(1).awaitAtMost(Duration.ofMillis(10)) }
        assertEquals("Timeout while waiting for latch 10ms", e.message)
    }

    @Test
    fun `shutdownGracefully interrupts stuck tasks, fails on stubborn ones and keeps the caller's interrupt`() {
        val sleeping = Executors.newSingleThreadExecutor()
        sleeping.submit { Thread.sleep(60_000) }
        // The sleeping task is interrupted, so the executor terminates within the 20 ms grace
        // period.
        sleeping.shutdownGracefully(Duration.ofMillis(20))
        assertTrue(sleeping.isTerminated)

        val release = AtomicBoolean()
        val stubborn = Executors.newSingleThreadExecutor()
        // runCatching swallows each interrupt, so the task ignores shutdown and the helper throws.
        stubborn.submit { while (!release.get()) runCatching { Thread.sleep(5) } }
        assertThrows(RuntimeException::class.java) { stubborn.shutdownGracefully(Duration.ofMillis(20)) }
        // Lets the stuck thread end so it does not outlive the test.
        release.set(true)

        val waiting = Executors.newSingleThreadExecutor()
        waiting.submit { Thread.sleep(60_000) }
        // With the caller already interrupted, the helper returns instead of waiting the full ten
        // seconds, and Thread.interrupted on the next line both checks the flag and clears it.
        Thread.currentThread().interrupt()
        waiting.shutdownGracefully(Duration.ofSeconds(10))
        assertTrue(Thread.interrupted())
        // The executor is shut down, though its task may not have terminated yet.
        assertTrue(waiting.isShutdown)
    }

    @Test
    fun `lock helpers hold the lock during the block and release it on failure`() {
        val lock = ReentrantReadWriteLock()
        assertEquals(1, lock.withReadLock { lock.readLockCount })
        // The write lock is held inside the block, so check throws; the next two lines show both
        // locks released after the failure.
        assertThrows(IllegalStateException::class.java) { lock.withWriteLock { check(!lock.isWriteLocked) } }
        assertFalse(lock.isWriteLocked)
        assertEquals(0, lock.readLockCount)
    }

    @Test
    fun `thread factories name threads by pool and set the daemon flag`() {
        val executor = DaemonScheduledExecutor("jobs")
        try {
            // Threads of the scheduled executor are named from the pool name with a counter
            // starting at 1, and are daemon threads.
            assertEquals("jobs-1 true", executor.submit<String> {
                Thread.currentThread().let { "${it.name} ${it.isDaemon}" }
            }.get())
        } finally {
            executor.shutdownNow()
        }
        // The delegate marks its threads daemon, yet threads[0] below is not, so the factory's own
        // daemon setting decides the flag.
        val factory = NamedThreadFactory("pool", delegate = { Thread(it).apply { isDaemon = true } })
        val threads = List(2) { factory.newThread {} }
        assertEquals(listOf("pool-1", "pool-2"), threads.map { it.name })
        assertFalse(threads[0].isDaemon)
    }
}
