/*
 * Tests for reading configuration values and for the hosted scheduling limits built on them. A
 * value is looked up first among the servlet init parameters of the thread's local bean container,
 * then among system properties, then in an environment variable named by upper-casing the key and
 * turning dots into underscores. Every system property set through property() is recorded so
 * cleanUp can clear it, and the local bean container is removed after each test, so no test leaks
 * settings into the next.
 */
package jetbrains.youtrack.core.configuration

import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.spring.controller.BeanContainer
import jetbrains.youtrack.spring.controller.WebLocalScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockServletContext

class ConfigurationTest {
    /**
     * Keys set through property(), cleared in cleanUp.
     */
    private val properties = mutableListOf<String>()

    private fun property(key: String, value: String) {
        properties += key
        System.setProperty(key, value)
    }

    @AfterEach
    fun cleanUp() {
        properties.forEach { System.clearProperty(it) }
        WebLocalScope.removeLocalBeanContainer()
    }

    @Test
    fun `servlet init parameter wins over system property, then the environment answers`() {
        val key = "test.config.value"
        property(key, "7")
        // The init parameter "5" wins over the system property "7".
        WebLocalScope.setLocalBeanContainer(BeanContainer(MockServletContext().apply { addInitParameter(key, "5") }))
        assertEquals("5", ParameterLoader.load(key))
        assertEquals(5, IntParameter.fromConfig(key, 1).value)
        // A container without that init parameter falls back to the system property, and the
        // default lambda is never called because a value was found.
        WebLocalScope.setLocalBeanContainer(BeanContainer())
        assertEquals(7, IntParameter.fromConfig(key) { fail("default must not be asked") }.value)
        WebLocalScope.removeLocalBeanContainer()
        assertEquals("7", ParameterLoader.load(key))
        System.clearProperty(key)
        // The test is skipped when the environment already defines the matching variable, since
        // that variable would otherwise answer.
        assumeTrue(System.getenv("TEST_CONFIG_VALUE") == null)
        assertNull(ParameterLoader.load(key))
        assertEquals(3, IntParameter.fromConfig(key) { 3 }.value)
        property(key, "x")
        // A value that is present but not numeric throws instead of falling back to the default.
        assertThrows(NumberFormatException::class.java) { IntParameter.fromConfig(key, 1) }

        // Picks an upper-case variable with an underscore and no matching property, e.g. FOO_BAR,
        // and loads it under its lower-case dotted key "foo.bar".
        val variable = System.getenv().keys.firstOrNull {
            it.contains('_') && it == it.uppercase() && System.getProperty(it.lowercase().replace('_', '.')) == null
        }
        assumeTrue(variable != null)
        assertEquals(System.getenv(variable), ParameterLoader.load(variable!!.lowercase().replace('_', '.')))
    }

    @Test
    fun `hosted intervals come from system properties with defaults for absent or bad values`() {
        val cron = "jetbrains.youtrack.minIntervalBetweenCronJobsForHosted"
        // Defaults: 600 seconds between cron jobs and 60 between scheduled jobs.
        assertEquals(600, SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack)
        assertEquals(60, SchedulingOptions.minIntervalBetweenScheduledJobsForHostedYouTrack)
        property(cron, "120")
        assertEquals(120, SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack)
        // A non-numeric value and an empty one both fall back to 600.
        property(cron, "often")
        assertEquals(600, SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack)
        property(cron, "")
        assertEquals(600, SchedulingOptions.minIntervalBetweenCronJobsForHostedYouTrack)
    }

    @Test
    fun `cron jobs are spaced only on hosted instances, with ten seconds of slack`() {
        val now = System.currentTimeMillis()
        // Without the hosted property any start time is allowed, even one only now.
        assertTrue(SchedulingOptions.isNextCronJobAllowed(now, 600))
        property("jetbrains.youtrack.hosted", "true")
        // With a 600-second interval and 10 seconds of slack, a job 595 seconds ago is enough (595
        // ≥ 590) but 589 seconds ago is not.
        assertTrue(SchedulingOptions.isNextCronJobAllowed(now - 595_000, 600))
        assertFalse(SchedulingOptions.isNextCronJobAllowed(now - 589_000, 600))
        // No previous run, or a previous run in the future, is always allowed.
        assertTrue(SchedulingOptions.isNextCronJobAllowed(null, 600))
        assertTrue(SchedulingOptions.isNextCronJobAllowed(now + 60_000, 600))
    }
}
