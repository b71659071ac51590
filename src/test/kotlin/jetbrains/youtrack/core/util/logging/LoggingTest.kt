/*
 * Tests the logging helpers, which capture the MDC on one thread and apply it on another, and
 * loggers whose lines are checked by capturing stderr while slf4j-simple writes to it. The MDC
 * test puts a BasicMDCAdapter in place by reflection, and it must run before any MDC call in that
 * test. The logger tests read the captured text line by line to see which logger name and marker
 * each message carries. prettyPrint is checked against exact strings, including spacing.
 */
package jetbrains.youtrack.core.util.logging

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import jetbrains.youtrack.core.KSecurityLogging
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.slf4j.MDC
import org.slf4j.helpers.BasicMDCAdapter

abstract class Notifier
class MailNotifier : Notifier()

class LoggingTest {
    /**
     * Redirects System.err for the block and restores it in finally, even if the block throws,
     * then returns what was written.
     */
    private fun stderrOf(block: () -> Unit): String {
        val original = System.err
        val out = ByteArrayOutputStream()
        System.setErr(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setErr(original)
        }
        return out.toString()
    }

    @Test
    fun `log context is captured on one thread and applied on another`() {
        // slf4j-simple keeps no MDC; the test gives it the plain one that a real backend has.
        MDC::class.java.getDeclaredField("mdcAdapter").apply { isAccessible = true }.set(null, BasicMDCAdapter())
        MDC.put("request", "r1")
        val context = LogContext.capture().withUsername("bob")
        // Clearing after the capture shows that the context keeps its own copy of the values.
        MDC.clear()
        val empty = LogContext.capture()
        var seen: List<String?> = emptyList()
        var after: Map<String, String>? = mapOf()
        thread {
            // A value already on the worker thread; applyOn must hide it during the block and
            // leave the thread's MDC empty afterwards.
            MDC.put("stale", "x")
            context.applyOn { seen = listOf(MDC.get("request"), MDC.get("username"), MDC.get("stale")) }
            after = MDC.getCopyOfContextMap()
        }.join()
        assertEquals(listOf("r1", "bob", null), seen)
        assertTrue(after.isNullOrEmpty())
        // Applying the empty capture on the test thread sets only the username added to it.
        empty.withUsername("ann").apply()
        assertEquals(mapOf("username" to "ann"), MDC.getCopyOfContextMap())
        empty.clear()
        assertNull(MDC.get("username"))
    }

    @Test
    fun `dual logger writes to the impl logger and to the abstract one marked by the impl`() {
        val text = stderrOf { DualLogger.forAbstractClassWithImpl(Notifier::class.java, MailNotifier::class.java).info { "sent" } }
        val lines = text.lines().filter { it.contains("sent") }
        assertEquals(2, lines.size, text)
        // The implementation's logger writes the plain message, while the abstract class's logger
        // marks it with the implementation's simple name.
        assertTrue(lines.any { it.contains(MailNotifier::class.java.name) && !it.contains(" MailNotifier ") }, text)
        assertTrue(lines.any { it.contains(Notifier::class.java.name) && it.contains(" MailNotifier ") }, text)
    }

    @Test
    fun `marked logger tags every message and named loggers get their names`() {
        val text = stderrOf {
            MarkedLogger.forClass(LoggingTest::class.java, "AUDIT").warn { "hello" }
            object : KSecurityLogging() {}.securityLogger.warn("denied")
            // String stands in as a subclass from another package.
            Logging.forAbstractClassWithSubclass(Notifier::class.java, String::class.java).warn("mixed")
        }
        assertTrue(text.contains("AUDIT") && text.contains("hello"), text)
        assertTrue(text.lines().any { it.contains(" security ") && it.contains("denied") }, text)
        // The logger name is the abstract class's package followed by the subclass's simple name.
        assertTrue(text.contains("jetbrains.youtrack.core.util.logging.String - mixed"), text)
    }

    @Test
    fun `prettyPrint puts one item a line and cuts at the limit`() {
        assertEquals("[]", emptyList<Int>().prettyPrint())
        // Each item is on its own line indented by one space, with a space before the closing
        // newline and bracket.
        assertEquals("[\n 1,\n 2,\n 3 \n]", listOf(1, 2, 3).prettyPrint())
        // With limit 2, the first two items are shown and the other three are summed up as "...and
        // 3 more".
        assertEquals("[\n 1,\n 2,\n ...and 3 more \n]", listOf(1, 2, 3, 4, 5).prettyPrint(2))
        assertEquals("[\n 1 \n]", listOf(1).prettyPrint(1))
    }
}
