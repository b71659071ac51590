/*
 * Chooses between two printers for a timestamp held as a Long: an empty printer when the value is
 * null and a combined date and time printer otherwise. getPrinterIndex returns 0 or 1, matching
 * the two positions createPrinters fills in order.
 */
package jetbrains.youtrack.core.dates;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.dates.runtime.ConditionalDateTimePrinter;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.joda.time.format.DateTimePrinter;

public class ConditionalDTPrinter7176054674331122211 extends ConditionalDateTimePrinter {

  @Override
  protected int getPrinterIndex(Long datetimeToFormat) {
    if (DateTimeOperations.isNull(datetimeToFormat)) {
      return 0;
    }
    return 1;
  }

  @Override
  protected List<DateTimePrinter> createPrinters() {
    // Order matters: index 0 must stay the empty printer that getPrinterIndex picks for null
    // input.
    List<DateTimePrinter> printers = new ArrayList<DateTimePrinter>(2);
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("empty").getPrinter());
    ListSequence.fromList(printers).addElement(DateFormats.INSTANCE.getFormatter("humanDateTimeNotNull").getPrinter());
    return printers;
  }

}
