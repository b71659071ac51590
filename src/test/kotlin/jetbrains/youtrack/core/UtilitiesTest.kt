/*
 * Exercises small helpers through worked values: version ordering, the colour pallet, day bounds
 * in time zones, duration and string formatting, number and null helpers, a thread-local delegate,
 * and bean lookup within serviceContext. MapLocalizer formats fixed message patterns with
 * MessageFormat, so a test can choose the text for each key it reads. IssueService is an empty
 * class used only as a bean to find.
 */
package jetbrains.youtrack.core

import java.text.MessageFormat
import java.time.Duration
import java.util.Locale
import jetbrains.youtrack.core.color.IndexedPallet
import jetbrains.youtrack.core.comparators.Version
import jetbrains.youtrack.core.comparators.asVersion
import jetbrains.youtrack.core.dates.*
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.util.nullable.isNotNull
import jetbrains.youtrack.core.util.number.orMax
import jetbrains.youtrack.core.util.number.orMin
import jetbrains.youtrack.core.util.string.abbreviatePackageName
import jetbrains.youtrack.core.util.string.or
import jetbrains.youtrack.core.util.string.underscored
import jetbrains.youtrack.core.util.time.toHumanString
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.spring.runtime.serviceContext
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import webr.framework.controller.CentralManager

/** The plainest localizer: message patterns by key, the key itself when missing. */
class MapLocalizer(private val messages: Map<String, String>) : ILocalizer {
    /**
     * When a key is missing, the key itself serves as the pattern, so getDefaultMsg and
     * getMsgInLocale below give the same text for any locale.
     */
    override fun localizedMsg(key: String, vararg args: Any?): String = MessageFormat.format(messages[key] ?: key, *args)
    override fun getDefaultMsg(key: String) = localizedMsg(key)
    override fun getMsgInLocale(key: String, locale: Locale) = localizedMsg(key)
}

class IssueService

class UtilitiesTest {
    @Test
    fun `versions order by numbers, then a release above its pre-releases`() {
        // Listed in ascending order, and sorting the reversed list must give it back; rc.2 before
        // rc.10 shows numeric parts compare as numbers, not as text.
        val ordered = listOf("0.9", "1.9.3", "1.10-beta", "1.10-rc", "1.10-rc.2", "1.10-rc.10", "1.10-rc.a", "1.10", "10.0.1")
        assertEquals(ordered, ordered.reversed().sortedBy { it.asVersion() })
        assertEquals("1.10.0-rc.2", Version.fromString("1.10-rc.2").toString())
        assertEquals(0, "1.2.3.4".asVersion().compareTo("1.2.3".asVersion()))
        assertEquals("0.0.0nightly", "nightly".asVersion().toString())
        // A null version ranks above even a pre-release of 0.0.0.
        assertTrue(null.asVersion() > "0.0.0-x".asVersion())
    }

    @Test
    fun `pallet gives colours by index and falls back to white`() {
        // Each colour's index equals its ordinal, while indices 36 and -1 fall outside the range
        // and give WHITE.
        assertTrue(IndexedPallet.values().all { it.ordinal == it.index })
        assertEquals(IndexedPallet.C7, IndexedPallet.getByIndex(7))
        assertEquals(IndexedPallet.WHITE, IndexedPallet.getByIndex(36))
        assertEquals(IndexedPallet.WHITE, IndexedPallet.getByIndex(-1))
        assertEquals("c35", IndexedPallet.C35.cssClass)
    }

    @Test
    fun `day boundaries follow the time zone, also on a short DST day`() {
        val plus3 = DateTimeZone.forOffsetHours(3)
        // 22:30 UTC is 01:30 of the next day at UTC+3, so the day start is that next day's
        // midnight in the zone, not the UTC day's.
        val time = DateTime(2024, 3, 10, 22, 30, DateTimeZone.UTC).millis
        val start = getDateStartInTimezone(time, plus3)
        assertEquals(DateTime(2024, 3, 11, 0, 0, plus3).millis, start)
        // The day finish is its last millisecond: start plus 24 hours minus 1 ms.
        assertEquals(start + Duration.ofDays(1).toMillis() - 1, getDateFinishInTimezone(time, plus3))
        // The same calendar day in the zone, but with its midnight taken in UTC.
        val utcStart = getSameDateStartInUTC(time, plus3)
        assertEquals(DateTime(2024, 3, 11, 0, 0, DateTimeZone.UTC).millis, utcStart)
        // The UTC midnight counts as a day start in UTC, while the +3 midnight, three hours
        // earlier in UTC, does not.
        assertTrue(isDateStartInUTC(utcStart) && !isDateStartInUTC(start))
        assertTrue(isDateMiddleInUTC(utcStart + Duration.ofHours(12).toMillis()))
        assertTrue(isDateFinishInUTC(utcStart - 1) && !isDateFinishInUTC(utcStart))
        val newYork = DateTimeZone.forID("America/New_York")
        val dstDay = DateTime(2024, 3, 10, 12, 0, newYork).millis
        // On the New York day when clocks spring forward, the day spans 23 hours, so finish minus
        // start is 23 hours minus 1 ms.
        assertEquals(Duration.ofHours(23).toMillis() - 1, getDateFinishInTimezone(dstDay, newYork) - getDateStartInTimezone(dstDay, newYork))
    }

    @Test
    fun `duration, string, number and nullable helpers`() {
        // Zero units are left out: one hour and five seconds prints no minutes.
        assertEquals("1h 5s", Duration.ofHours(1).plusSeconds(5).toHumanString())
        assertEquals("2d 3m 7ms", Duration.ofDays(2).plusMinutes(3).plusMillis(7).toHumanString())
        // Ten nanoseconds are less than a millisecond and print as 0ms.
        assertEquals("0ms", Duration.ofNanos(10).toHumanString())
        // Each package part except the last shrinks to its first letter.
        assertEquals("j.y.c.watch", "jetbrains.youtrack.core.watch".abbreviatePackageName())
        // Each run of spaces or dashes becomes one underscore, as the double space and double dash
        // show.
        assertEquals("a_b_c_d", "a  b--c d".underscored())
        // or gives the fallback both for null and for an empty string, and keeps a non-empty
        // value.
        assertEquals(listOf("x", "x", "y"), listOf(null or "x", "" or "x", "y" or "x"))
        // orMin raises a value below the bound up to it, and orMax lowers a value above the bound
        // down to it; 7 is already above 5 and stays.
        assertEquals(listOf(5, 7, 5), listOf(3.orMin(5), 7.orMin(5), 9.orMax(5)))
        assertEquals(2.5, 2.5.orMax(3.0))
        assertFalse((null as String?).isNotNull())
        assertTrue("".isNotNull())
    }

    private var enabled by threadLocal(true)

    @Test
    fun `a thread-local flag that starts true can be set to false`() {
        assertTrue(enabled)
        enabled = false
        assertFalse(enabled)
    }

    /**
     * Declared before any context exists, so the lookup by property name happens when the property
     * is read inside the test, not when the instance is built.
     */
    private val issueService: IssueService by bean()

    @Test
    fun `beans are found by name, class, type and property, messages through the localizer`() {
        val service = IssueService()
        val central = CentralManager()
        val localizer = MapLocalizer(mapOf("SuperUser.Super_User" to "Root", "SystemUser.System_User" to "System"))
        // serviceContext registers the three named beans for the block, and use ends it
        // afterwards, so the lookups below must run inside.
        serviceContext("issueService" to service, "centralManager" to central, "localizer" to localizer).use {
            val named: IssueService by bean("issueService")
            assertSame(service, getBean<IssueService>("issueService"))
            assertSame(service, getBean(IssueService::class.java))
            assertSame(service, getBean<IssueService>())
            assertSame(service, issueService)
            assertSame(service, named)
            assertSame(central, centralManager)
            // The unqualified property and the one in the configuration package both resolve to
            // the bean registered as centralManager.
            assertSame(central, jetbrains.youtrack.core.configuration.centralManager)
            assertNull(ServiceLocator.getOptionalBean("missing"))
            // The two keys map to Root and System in the localizer given above, and superUser and
            // systemUser return those texts.
            assertEquals(listOf("Root", "System"), listOf(Localization.superUser, Localization.systemUser))
        }
    }
}
