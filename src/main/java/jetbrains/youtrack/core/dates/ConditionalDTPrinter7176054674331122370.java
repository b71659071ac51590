/*
 * Chooses one of four printers for a timestamp held as a Long, like
 * ConditionalDTPrinter7176054674331122059 but with formatters whose names carry a preposition.
 * Null maps to index 0, a dayOfMonth match against the current time to 1, a yearOfEra match to 2,
 * and anything else to 3. The index is a position in the list createPrinters returns.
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

public class ConditionalDTPrinter7176054674331122370 extends ConditionalDateTimePrinter {

  @Override
  protected int getPrinterIndex(Long datetimeToFormat) {
    // Testing null first keeps the conversions below from being given a null value.
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    // Both values are converted to GMT before comparing; this check precedes the yearOfEra one, so
    // a value matching both returns 1.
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
    // The capacity of 4 matches the printers added, and their order matches indexes 0 to 3.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(4);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanTimeWithPreposition").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-no-year-withPreposition").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("date-with-yearOfCentury-withPreposition").getPrinter());
    return printers;
  }

}
