package jetbrains.youtrack.core.dates;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

public class DateTimeFormatUtil {
  // True when the given time lies within the period around now, either in the future or in the past.
  public static boolean wasLessThenAgo(Long time, Period period) {
    Long now = System.currentTimeMillis();
    // Future times are tested against now plus the period, past ones against now minus it. Both
    // bounds are strict, so with one hour, a time exactly an hour away gives false.
    if (DateTimeOperations.compare(now, CompareType.LE, time, DateTimeFieldType.millisOfSecond())) {
      return DateTimeOperations.compare(DateTimeArithmetics.plus(now, period), CompareType.GT, time, DateTimeFieldType.millisOfSecond());
    } else {
      return DateTimeOperations.compare(DateTimeArithmetics.minus(now, period), CompareType.LT, time, DateTimeFieldType.millisOfSecond());
    }
  }
}
