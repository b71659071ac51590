/*
 * Converts epoch milliseconds to day boundaries as seen in a given time zone, and tests whether an
 * instant falls exactly on a UTC day's start, noon or last millisecond.
 */
package jetbrains.youtrack.core.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

fun getDateStartInTimezone(time: Long, zone: DateTimeZone): Long =
        DateTime(time, zone).withTimeAtStartOfDay().millis

/**
 * A day ends one millisecond before the next day's start, so adding one day to the local midnight
 * handles days that are not 24 hours long.
 */
fun getDateFinishInTimezone(time: Long, zone: DateTimeZone): Long =
        DateTime(time, zone).withTimeAtStartOfDay().plusDays(1).getMillis() - 1

/**
 * Keeps the wall-clock fields and swaps only the zone: 00:00 at +03:00 becomes 00:00 UTC, which is
 * three hours later as an instant.
 */
fun shiftTimeToZone(time: Long?, from: DateTimeZone, to: DateTimeZone): Long =
        DateTime(time, from).withZoneRetainFields(to).millis

fun getSameDateStartInUTC(time: Long, zone: DateTimeZone): Long =
        shiftTimeToZone(
                getDateStartInTimezone(time, zone),
                zone, DateTimeZone.UTC)

fun isDateStartInUTC(time: Long?) =
        DateTime(time, DateTimeZone.UTC).withTimeAtStartOfDay().millis == time

fun isDateMiddleInUTC(time: Long?) =
        DateTime(time, DateTimeZone.UTC).withTime(12, 0, 0, 0).millis == time

fun isDateFinishInUTC(time: Long) =
        DateTime(time, DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay().millis - 1 == time
