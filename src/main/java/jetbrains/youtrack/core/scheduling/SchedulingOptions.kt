/*
 * Supplies minimum intervals in seconds for scheduled rules and cron jobs on hosted installations,
 * taken from JVM system properties with built-in defaults, and checks cron runs against them; the
 * check applies only when the jetbrains.youtrack.hosted property is true.
 */
package jetbrains.youtrack.core.scheduling

import mu.KLogging

object SchedulingOptions : KLogging() {
    private const val MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_PROPERTY = "jetbrains.youtrack.minIntervalBetweenCronJobsForHosted"
    private const val MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_DEFAULT = 600
    private const val MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_PROPERTY = "jetbrains.youtrack.minIntervalBetweenScheduleRulesForHosted"
    private const val MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_DEFAULT = 60

    val minIntervalBetweenScheduledJobsForHostedYouTrack: Int
        get() = getMinIntervalForHostedYouTrack(
                MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_PROPERTY,
                MIN_INTERVAL_BETWEEN_SCHEDULE_RULES_FOR_HOSTED_YOUTRACK_DEFAULT
        )

    val minIntervalBetweenCronJobsForHostedYouTrack: Int
        get() = getMinIntervalForHostedYouTrack(
                MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_PROPERTY,
                MIN_INTERVAL_BETWEEN_CRON_JOBS_FOR_HOSTED_YOUTRACK_DEFAULT
        )

    /**
     * Read on each getter call; a missing or empty property yields def, and an unparsable one logs
     * a warning and yields def too.
     */
    private fun getMinIntervalForHostedYouTrack(parameter: String, def: Int): Int {
        var result = def
        val value: String? = System.getProperty(parameter)
        if (value != null && value.isNotEmpty()) {
            try {
                result = value.toInt()
            } catch (e: NumberFormatException) {
                logger.warn(
                        "Couldn't parse parameter $parameter from $value, falling back to $def", e
                )
            }
        }
        return result
    }

    fun isNextCronJobAllowed(prevTime: Long?, minInterval: Int): Boolean {
        // Skips the check when not hosted, when there is no previous run, or when prevTime lies in
        // the future.
        if (isYoutrackHosted() && prevTime != null && prevTime <= System.currentTimeMillis()) {
            val delta = 10L // we give the variance with 10sec

            // Elapsed whole seconds, truncated; e.g. with minInterval 600, a run 591 s after the
            // last one passes (591 >= 590) while one at 589 s is refused.
            val diff = (System.currentTimeMillis() - prevTime) / 1000
            val allowed = diff >= minInterval - delta

            if (!allowed) {
                logger.trace("The interval between two cron jobs is less than minimal accepted value: " + diff)
                return false
            }
        }
        return true
    }

    private fun isYoutrackHosted() = java.lang.Boolean.getBoolean("jetbrains.youtrack.hosted")
}
