/*
 * Static helpers that move epoch-millisecond instants to day boundaries in a given Joda time zone,
 * and that test whether an instant is UTC midnight, UTC noon or the last millisecond of a UTC day.
 */
package jetbrains.youtrack.core.dates;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateMath {

  public static Long getDateStartInTimezone(Long milliseconds, DateTimeZone timeZone) {
    return DateTimeOperations.convert(new DateTime(milliseconds, timeZone).withTimeAtStartOfDay());
  }

  public static Long getDateFinishInTimezone(Long milliseconds, DateTimeZone timeZone) {
    // Takes the next local midnight and subtracts 1 ms, so a day started at 00:00 ends at
    // 23:59:59.999 in that zone.
    return DateTimeOperations.convert(new DateTime(milliseconds, timeZone).withTimeAtStartOfDay().plusDays(1)) - 1;
  }

  /**
   * Keeps the wall-clock fields and changes only the zone. For example, 10:00 at UTC+3 becomes
   * 10:00 UTC, which moves the instant 3 hours later.
   */
  public static Long shiftTimeToZone(Long milliseconds, DateTimeZone oldZone, DateTimeZone newZone) {
    return DateTimeOperations.convert(new DateTime(milliseconds, oldZone).withZoneRetainFields(newZone));
  }

  /**
   * Same calendar date, but its midnight expressed in UTC. For example, midnight at UTC+3 maps to
   * 00:00 UTC of that date.
   */
  public static Long getSameDateStartInUTC(Long milliseconds, DateTimeZone timeZone) {
    Long dayStartInUserTimeZone = DateMath.getDateStartInTimezone(milliseconds, timeZone);
    return DateMath.shiftTimeToZone(dayStartInUserTimeZone, timeZone, DateTimeZone.UTC);
  }

  public static boolean isDateStartInUTC(Long milliseconds) {
    // True only when the instant is exactly UTC midnight, because then midnight minus the value is
    // 0.
    return DateTimeOperations.compare(DateTimeArithmetics.minus(DateTimeOperations.convert(new DateTime(milliseconds, DateTimeZone.UTC).withTimeAtStartOfDay()), milliseconds), CompareType.EQ, 0L);
  }

  public static boolean isDateMiddleInUTC(Long milliseconds) {
    return DateTimeOperations.compare(DateTimeArithmetics.minus(DateTimeOperations.convert(new DateTime(milliseconds, DateTimeZone.UTC).withTime(12, 0, 0, 0)), milliseconds), CompareType.EQ, 0L);
  }

  public static boolean isDateFinishInUTC(Long milliseconds) {
    // The next UTC midnight minus the value equals 1 only at 23:59:59.999 UTC.
    return DateTimeOperations.compare(DateTimeArithmetics.minus(DateTimeOperations.convert(new DateTime(milliseconds, DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay()), milliseconds), CompareType.EQ, 1L);
  }


}
