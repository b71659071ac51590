/*
 * Maps a formatter name to a Joda DateTimeFormatter that is built on demand. The layouts are fixed
 * numeric patterns, localized text literals, relative-offset printers or conditional printers.
 * createFormatter tests the name against each known string in turn, builds the matching layout
 * with a fresh DateTimeFormatterBuilder, and returns null when no branch matches. Composite
 * layouts do not rebuild their parts: they fetch other entries by name through the shared
 * INSTANCE, so those names must stay in step with the branches here. Pattern letters follow Joda
 * rules, so month and weekday text depends on the formatter's locale.
 */
package jetbrains.youtrack.core.dates;

import jetbrains.mps.baseLanguage.dates.runtime.table.BaseFormatTable;
import jetbrains.mps.internationalization.dates.runtime.LocalizedLiteralDateTime;
import jetbrains.mps.internationalization.dates.runtime.LocalizedOffsetDateTimePrinter;

import org.joda.time.DurationFieldType;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * BaseFormatTable subclass that supplies createFormatter, the factory that turns a name into a
 * layout for this table.
 */
public class DateFormats extends BaseFormatTable {
  /**
   * Single shared table. The composite branches below look up their parts through it, so every
   * name they pass to getFormatter must be one of the strings matched in createFormatter.
   */
  public static DateFormats INSTANCE = new DateFormats();

  /**
   * Compares formatterName with equals against each literal, so matching is exact and
   * case-sensitive, and a null name matches nothing and falls through to return null. Each branch
   * creates a new builder and returns the formatter it produces.
   */
  public DateTimeFormatter createFormatter(String formatterName) {
    if ("date-no-year".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // MMM prints the short month text and dd the two-digit day, zero-padded, so day 5 prints
        // as 05 after the abbreviated month name.
        builder.appendPattern("MMM");
        builder.appendLiteral(" ");
        builder.appendPattern("dd");

      }
      return builder.toFormatter();
    } else if ("date-no-year-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The localized literal is passed as both printer and parser, so its prefix text is used
        // when printing and, where the literal supports it, when parsing. One ll object fills both
        // roles.
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.date-no-year-withPreposition");
        builder.append(ll, ll);
        builder.appendPattern("MMM");
        builder.appendLiteral(" ");
        builder.appendPattern("dd");

      }
      return builder.toFormatter();
    } else if ("date-with-yearOfCentury".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.appendPattern("dd");
        builder.appendLiteral(" ");
        builder.appendPattern("MMM");
        builder.appendLiteral(" ");
        // yy keeps only the last two digits of the year, so the century is dropped: a year ending
        // in 07 prints as 07.
        builder.appendPattern("yy");

      }
      return builder.toFormatter();
    } else if ("date-with-yearOfCentury-withPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The prefix uses the same resource key as the date-no-year-withPreposition branch, so
        // both layouts print the same leading text before different date parts.
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.date-no-year-withPreposition");
        builder.append(ll, ll);
        builder.appendPattern("dd");
        builder.appendLiteral(" ");
        builder.appendPattern("MMM");
        builder.appendLiteral(" ");
        builder.appendPattern("yy");

      }
      return builder.toFormatter();
    } else if ("empty".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Prints a fixed em dash and reads no field of the instant it is given.
        builder.appendLiteral("—");

      }
      return builder.toFormatter();
    } else if ("momentsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The output is only the localized text for this key; no field of the instant appears in
        // it.
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.momentsAgo");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("minutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // LocalizedOffsetDateTimePrinter receives only the minutes duration type here. The other
        // offset branches (hoursAgo through yearsAgo) build the same printer and differ only in
        // this array of units.
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.minutes()}));

      }
      return builder.toFormatter();
    } else if ("releaseDateFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.appendPattern("dd");
        // MM is the month number, zero-padded, so month 3 prints as 03. The order is day first,
        // the reverse of parsableDateFormat.
        builder.appendLiteral("-");
        builder.appendPattern("MM");
        builder.appendLiteral("-");
        builder.appendPattern("yyyy");

      }
      return builder.toFormatter();
    } else if ("parsableDateFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Year, month and day in fixed-width, zero-padded fields, so for four-digit years, strings
        // of this form sort in the same order as the dates they hold.
        builder.appendPattern("yyyy");
        builder.appendLiteral("-");
        builder.appendPattern("MM");
        builder.appendLiteral("-");
        builder.appendPattern("dd");

      }
      return builder.toFormatter();
    } else if ("parsableTimeFormat".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.appendPattern("yyyy");
        builder.appendLiteral("-");
        builder.appendPattern("MM");
        builder.appendLiteral("-");
        builder.appendPattern("dd");
        // A literal T separates date and time. No fraction of a second or zone offset is printed,
        // and parsing a string that carries either fails on the extra characters.
        builder.appendLiteral("T");
        // HH is the 24-hour hour, 00 to 23, so 9 p.m. prints as 21.
        builder.appendPattern("HH");
        builder.appendLiteral(":");
        builder.appendPattern("mm");
        builder.appendLiteral(":");
        builder.appendPattern("ss");

      }
      return builder.toFormatter();
    } else if ("hoursMinutesAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Units are listed largest first: hours, then minutes.
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.hours(), DurationFieldType.minutes()}));

      }
      return builder.toFormatter();
    } else if ("hoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.hours()}));

      }
      return builder.toFormatter();
    } else if ("daysHoursAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.days(), DurationFieldType.hours()}));

      }
      return builder.toFormatter();
    } else if ("daysAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.days()}));

      }
      return builder.toFormatter();
    } else if ("weeksAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.weeks()}));

      }
      return builder.toFormatter();
    } else if ("monthsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.months()}));

      }
      return builder.toFormatter();
    } else if ("yearsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.years()}));

      }
      return builder.toFormatter();
    } else if ("gmailLike".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The whole output comes from this conditional printer class; this branch only wraps it in
        // a formatter.
        builder.append(new ConditionalDTPrinter7176054674331122059());

      }
      return builder.toFormatter();
    } else if ("optimal".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new ConditionalDTPrinter7176054674331122097());

      }
      return builder.toFormatter();
    } else if ("secondsAgo".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The units passed are hours, minutes and seconds, in that order, the same largest-first
        // order as hoursMinutesAgo with seconds added.
        builder.append(new LocalizedOffsetDateTimePrinter(null, new DurationFieldType[]{DurationFieldType.hours(), DurationFieldType.minutes(), DurationFieldType.seconds()
        }));

      }
      return builder.toFormatter();
    } else if ("humanTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Hour and minute in 24-hour form, for example 14:07. Several formatters below include
        // this one by name, so changing it changes them too.
        builder.appendPattern("HH");
        builder.appendLiteral(":");
        builder.appendPattern("mm");

      }
      return builder.toFormatter();
    } else if ("humanTimeWithSeconds".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Reuses humanTime and appends :ss, giving 14:07:09 for the time above.
        builder.append(INSTANCE.getFormatter("humanTime"));
        builder.appendLiteral(":");
        builder.appendPattern("ss");

      }
      return builder.toFormatter();
    } else if ("humanTimeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.humanTimeWithPreposition");
        builder.append(ll, ll);
        builder.appendPattern("HH");
        builder.appendLiteral(":");
        builder.appendPattern("mm");

      }
      return builder.toFormatter();
    } else if ("humanDateNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.appendPattern("dd");
        builder.appendLiteral(" ");
        builder.appendPattern("MMM");
        builder.appendLiteral(" ");
        // yyyy prints the full year, unlike the two-digit yy in date-with-yearOfCentury.
        builder.appendPattern("yyyy");

      }
      return builder.toFormatter();
    } else if ("humanDateTimeNotNull".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Prints humanDateNotNull, a space, then humanTime. Both parts are looked up by name, so
        // this output follows any change to either.
        builder.append(INSTANCE.getFormatter("humanDateNotNull"));
        builder.appendLiteral(" ");
        builder.append(INSTANCE.getFormatter("humanTime"));

      }
      return builder.toFormatter();
    } else if ("humanDateTime".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // This and the next branch delegate entirely to conditional printer classes.
        // hoursAgoPrecise and the longer precise variants embed humanDateTime, and
        // humanDateTimeWithSeconds embeds humanDate.
        builder.append(new ConditionalDTPrinter7176054674331122211());

      }
      return builder.toFormatter();
    } else if ("humanDate".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new ConditionalDTPrinter7176054674331122225());

      }
      return builder.toFormatter();
    } else if ("momentsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Relative text followed by the clock time in parentheses: the momentsAgo text, then "
        // (14:07)". The literals " (" and ")" sit between two formatters that are looked up by
        // name.
        builder.append(INSTANCE.getFormatter("momentsAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("minutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("minutesAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("hoursMinutesAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("hoursMinutesAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("hoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // From hoursAgoPrecise onward, the part in parentheses switches from humanTime to
        // humanDateTime. The minutes and hours-minutes variants show only the time.
        builder.append(INSTANCE.getFormatter("hoursAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("daysAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("daysAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("daysHoursAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("daysHoursAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("weeksAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("weeksAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("monthsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("monthsAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("yearsAgoPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(INSTANCE.getFormatter("yearsAgo"));
        builder.appendLiteral(" (");
        builder.append(INSTANCE.getFormatter("humanDateTime"));
        builder.appendLiteral(")");

      }
      return builder.toFormatter();
    } else if ("optimalPrecise".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // The whole output comes from this conditional printer; it shares no parts with the
        // optimal branch beyond the naming.
        builder.append(new ConditionalDTPrinter7176054674331122284());

      }
      return builder.toFormatter();
    } else if ("gmailLikeWithPreposition".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        builder.append(new ConditionalDTPrinter7176054674331122370());

      }
      return builder.toFormatter();
    } else if ("today".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // today, yesterday, lastWeek, earlierThisMonth, lastMonth and older each print only the
        // localized text for their key, whatever instant is passed.
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.today");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("yesterday".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.yesterday");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("lastWeek".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.lastWeek");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("day-of-week".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // EEEE prints the full weekday name in the formatter's locale.
        builder.appendPattern("EEEE");

      }
      return builder.toFormatter();
    } else if ("earlierThisMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.earlierThisMonth");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("lastMonth".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.lastMonth");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("older".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        LocalizedLiteralDateTime ll = new LocalizedLiteralDateTime("jetbrains.charisma.main.older");
        builder.append(ll, ll);

      }
      return builder.toFormatter();
    } else if ("humanDateTimeWithSeconds".equals(formatterName)) {
      DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
      {
        // Unlike humanDateTimeNotNull, this uses the conditional humanDate for the date and the
        // seconds variant for the time. Its date part therefore prints whatever humanDate prints.
        builder.append(INSTANCE.getFormatter("humanDate"));
        builder.appendLiteral(" ");
        builder.append(INSTANCE.getFormatter("humanTimeWithSeconds"));

      }
      return builder.toFormatter();
    } else {
      // An unknown name yields null rather than an exception, so a mistyped name in one of the
      // lookups above would reach builder.append as null.
      return null;
    }
  }
}
