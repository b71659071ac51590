/*
 * Chooses one of four printers for a timestamp held as a Long: an empty printer for null, a time
 * printer when the value matches the current moment on dayOfMonth, a date without year when it
 * matches on yearOfEra, and a date with year of century otherwise. getPrinterIndex returns a
 * position in the list createPrinters builds, so both methods must keep the same order.
 */
package jetbrains.youtrack.core.dates;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter7176054674331122059 extends ConditionalDateTimePrinter {

  @Override
  protected int getPrinterIndex(Long datetimeToFormat) {
    // Null is tested first, so the GMT conversions below never receive a null value.
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Both sides are converted to GMT first, so the result does not depend on the default zone;
    // because this check runs before the yearOfEra one, a value passing both gets index 1.
    if (DateTimeOperations.compare(DateTimeOperations.convert(datetimeToFormat, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.forID("GMT")), DateTimeFieldType.dayOfMonth())) {
      return 1;
    }
    if (DateTimeOperations.compare(DateTimeOperations.convert(datetimeToFormat, DateTimeZone.forID("GMT")), CompareType.EQ, DateTimeOperations.convert(System.currentTimeMillis(), DateTimeZone.forID("GMT")), DateTimeFieldType.yearOfEra())) {
      return 2;
    }
    return 3;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // Positions must match the indexes 0 to 3 returned by getPrinterIndex; the capacity of 4
    // equals the count added.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(4);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanTime").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-no-year").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury").getPrinter());
    return printers;
  }

}
