/*
 * Formats a Duration as its nonzero parts from days down to milliseconds, joined by spaces (for
 * example 1h 5ms), or 0ms when every part is zero.
 */
package jetbrains.youtrack.core.util.time

import java.time.Duration

fun Duration.toHumanString(): String {
    val days = toDaysPart().toInt().toTimeUnit("d")
    val hours = toHoursPart().toTimeUnit("h")
    val minutes = toMinutesPart().toTimeUnit("m")
    val seconds = toSecondsPart().toTimeUnit("s")
    val millis = toMillisPart().toTimeUnit("ms")

    val units = listOfNotNull(days, hours, minutes, seconds, millis)

    return if (units.isEmpty()) "0ms" else units.joinToString(" ")
}

private fun Int.toTimeUnit(unit: String) = if (this > 0) "$this$unit" else null
