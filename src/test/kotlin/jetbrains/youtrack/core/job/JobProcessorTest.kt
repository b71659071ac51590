/*
 * Tests the job processor's life cycle through one TestGlobalProcessor shared by every test in the
 * class. Jobs are submitted right away, after a JobDelay, or under a JobExclusionGroup, where a
 * new job replaces the group's previous one; each job moves through states such as DELAYED,
 * COMPLETED, FAILED and CANCELED. Blocker jobs hold a thread until their release latch is counted
 * down, keeping other jobs pending; each test releases its blockers and waits for the processor to
 * drain, so the next test starts with an idle processor.
 */
package jetbrains.youtrack.core.job

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * One instance for all tests, so the context is built once and closed in close().
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobProcessorTest {
    private val context = jobContext(JobTestConfig::class.java)
    private val processor = context.getBean(TestGlobalProcessor::class.java)
    private val timeout = Duration.ofSeconds(5)

    @AfterAll
    fun close() = context.close()

    @Test
    fun `a submitted job runs once and ends completed or failed, its callbacks fire`() {
        val runs = AtomicInteger()
        val events = CopyOnWriteArrayList<String>()
        val ok = TestJob { runs.incrementAndGet() }.apply {
            onStarted = { events += "started" }
            onFinished = { events += "finished:$it" }
        }
        // Only onFinished is set here; it receives the thrown error, so the event reads
        // "failed:boom".
        val failing = TestJob { error("boom") }.apply { onFinished = { events += "failed:${it?.message}" } }
        processor.submit(ok)
        processor.submit(failing)
        processor.waitForAll(timeout)

        assertEquals(JobState.COMPLETED, ok.state)
        assertEquals(1, runs.get())
        assertEquals(JobState.FAILED, failing.state)
        assertEquals("boom", failing.executionError?.message)
        // A completed job reports a null error, hence "finished:null".
        assertEquals(listOf("started", "finished:null", "failed:boom"), events)
        // A finished job can no longer be looked up by its id.
        assertNull(processor.getJob(ok.id))
    }

    @Test
    fun `a job is accepted only once and only while new, and never by a shut-down pool`() {
        val blocker = Blocker()
        processor.submit(blocker)
        // Resubmitting a job that is still running throws IllegalStateException; once it has
        // completed, resubmitting throws IllegalArgumentException because it is no longer new.
        assertThrows<IllegalStateException> { processor.submit(blocker) }
        blocker.release.countDown()
        processor.waitFor(blocker.id, timeout)
        assertThrows<IllegalArgumentException> { processor.submit(blocker) }

        // A destroyed pool rejects every submission.
        val pool = TestPool(1).apply { destroy() }
        assertThrows<RejectedExecutionException> { TestGlobalProcessor(pool).submit(TestJob()) }
    }

    @Test
    fun `delayed and exclusive jobs run once after their delay, replacing the group's previous job`() {
        val started = System.nanoTime()
        val delayed = TestJob()
        processor.submitDelayed(delayed, JobDelay.inMillis(100))
        assertEquals(JobState.DELAYED, delayed.state)
        processor.waitFor(delayed.id, timeout)
        assertEquals(JobState.COMPLETED, delayed.state)
        // The delayed job did not finish before its 100 ms delay had passed.
        assertTrue(Duration.ofNanos(System.nanoTime() - started) >= Duration.ofMillis(100))

        // The blocker keeps the exclusive jobs queued, so each later one can replace the group's
        // previous job.
        val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
        val group = JobExclusionGroup("reindex", "project")
        val first = TestJob()
        val second = TestJob()
        val third = TestJob()
        // submitExclusively returns the job it replaced: none for the first, then first, then
        // second; the replaced ones end CANCELED and only third runs.
        assertNull(processor.submitExclusively(first, group))
        assertSame(first, processor.submitExclusively(second, group))
        assertSame(second, processor.submitDelayedExclusively(third, JobDelay.inMillis(10), group))
        blocker.release.countDown()
        processor.waitForAll(timeout)
        assertEquals(listOf(JobState.CANCELED, JobState.CANCELED, JobState.COMPLETED), listOf(first, second, third).map { it.state })
    }

    @Test
    fun `cancel stops a pending or delayed job, cancelAll stops them all`() {
        val blocker = Blocker().also { processor.submit(it) }.awaitStarted()
        val pending = TestJob { error("must not run") }
        val delayed = TestJob { error("must not run") }
        processor.submit(pending)
        processor.submitDelayed(delayed, JobDelay.inMinutes(1))
        assertTrue(processor.cancel(pending.id))
        assertTrue(processor.cancel(delayed.id))
        // A job already canceled cannot be canceled again, and a running job cannot be canceled at
        // all.
        assertFalse(processor.cancel(delayed.id))
        assertFalse(processor.cancel(blocker.id))
        assertEquals(JobState.CANCELED, pending.state)
        assertEquals(JobState.CANCELED, delayed.state)
        assertNull(processor.getJob(delayed.id))

        val more = listOf(TestJob(), TestJob())
        processor.submit(more[0])
        processor.submitDelayed(more[1], JobDelay.inMinutes(1))
        // cancelAll cancels the pending and the delayed job, but the running blocker still
        // completes.
        processor.cancelAll()
        assertTrue(more.all { it.state == JobState.CANCELED })
        blocker.release.countDown()
        processor.waitForAll(timeout)
        assertEquals(JobState.COMPLETED, blocker.state)
    }

    @Test
    fun `waitFor and waitForAll throw on time-out`() {
        // The blocker's start is not awaited; waitFor times out whether it is still pending or
        // already running.
        val blocker = Blocker().also { processor.submit(it) }
        val delayed = TestJob().also { processor.submitDelayed(it, JobDelay.inMinutes(1)) }
        try {
            val e = assertThrows<TimeoutException> { processor.waitFor(blocker.id, Duration.ofMillis(50)) }
            // The time-out message contains the job's id.
            assertTrue(e.message!!.contains(blocker.id.toString()), e.message)
            assertThrows<TimeoutException> { processor.waitFor(delayed.id, Duration.ofMillis(50)) }
            assertThrows<TimeoutException> { processor.waitForAll(Duration.ofMillis(50)) }
        } finally {
            processor.cancel(delayed.id)
            blocker.release.countDown()
        }
        processor.waitForAll(timeout)
    }
}
