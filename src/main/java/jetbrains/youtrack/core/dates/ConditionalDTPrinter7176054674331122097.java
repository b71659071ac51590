/*
 * Picks one of ten relative-age printers for a timestamp held as a Long, from an empty printer for
 * null through coarser and coarser units. getPrinterIndex tests the value against growing periods
 * and returns the index of the first one wasLessThenAgo accepts, and createPrinters lists the
 * printers in that same index order. Adding or removing a threshold means changing both methods
 * together.
 */
package jetbrains.youtrack.core.dates;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.Period;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter7176054674331122097 extends ConditionalDateTimePrinter {

  @Override
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Thresholds run from smallest to largest, so the first match is the tightest and a larger
    // period placed earlier would hide the smaller ones. For example, if this check fails for one
    // minute but the next passes for one hour, index 2 is returned and the minutesAgo printer is
    // used.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.minutes(1))) {
      return 1;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.hours(1))) {
      return 2;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.hours(12))) {
      return 3;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.days(1))) {
      return 4;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.days(3))) {
      return 5;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.weeks(2))) {
      return 6;
    }
    // Period.months and Period.years are calendar periods in Joda-Time, so their length in
    // milliseconds depends on the dates involved.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.months(2))) {
      return 7;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.years(2))) {
      return 8;
    }
    // Reached only when none of the checks above matched.
    return 9;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // The capacity of 10 equals the number of printers added, one for each index 0 to 9.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(10);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("momentsAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("minutesAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursMinutesAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysHoursAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("weeksAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("monthsAgo").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("yearsAgo").getPrinter());
    return printers;
  }

}
