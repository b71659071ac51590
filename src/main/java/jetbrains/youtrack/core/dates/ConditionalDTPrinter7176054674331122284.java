/*
 * Picks one of ten relative-age printers for a timestamp held as a Long, using the same thresholds
 * as ConditionalDTPrinter7176054674331122097 but the formatters whose names end in Precise.
 * getPrinterIndex checks the value against periods from one minute up to two years and returns the
 * index of the first one wasLessThenAgo accepts; createPrinters must list printers in exactly that
 * order. Null always selects index 0.
 */
package jetbrains.youtrack.core.dates;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.Period;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter7176054674331122284 extends ConditionalDateTimePrinter {

  @Override
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Checks go from the shortest period to the longest, so reordering them would let a wider
    // window capture values meant for a narrower one. For example, a value that fails the
    // one-minute, one-hour and twelve-hour checks but passes the one-day check returns 4 and uses
    // hoursAgoPrecise.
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
    // Months and years here are calendar periods in Joda-Time, not fixed millisecond counts.
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.months(2))) {
      return 7;
    }
    if (DateTimeFormatUtil.wasLessThenAgo(datetimeToFormat, Period.years(2))) {
      return 8;
    }
    // Returned only when every threshold above failed.
    return 9;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // Ten entries, indexes 0 to 9, in the same order as the returns of getPrinterIndex.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(10);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("momentsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("minutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursMinutesAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("hoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysHoursAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("daysAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("weeksAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("monthsAgoPrecise").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("yearsAgoPrecise").getPrinter());
    return printers;
  }

}
