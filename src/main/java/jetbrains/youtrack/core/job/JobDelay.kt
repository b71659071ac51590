/*
 * Wraps a Duration used as a job's delay, built from fixed units or from an absolute epoch
 * timestamp.
 */
package jetbrains.youtrack.core.job

import java.time.Duration
import java.time.Instant
import jetbrains.youtrack.core.util.time.toHumanString

data class JobDelay(private val delay: Duration) {

    companion object {
        fun inMillis(millis: Long): JobDelay = JobDelay(Duration.ofMillis(millis))
        fun inSeconds(seconds: Long): JobDelay = JobDelay(Duration.ofSeconds(seconds))
        fun inMinutes(minutes: Long): JobDelay = JobDelay(Duration.ofMinutes(minutes))

        /**
         * Measured from the current time, so a timestamp 5000 ms ahead gives about 5 s, and one
         * already passed gives a negative delay.
         */
        fun onTime(timestampMillis: Long): JobDelay {
            val delay = Duration.between(Instant.now(), Instant.ofEpochMilli(timestampMillis))
            return JobDelay(delay)
        }
    }

    fun toDuration(): Duration = delay

    /**
     * Zero and negative delays both count as past, which covers onTime with a passed timestamp.
     */
    fun isInPast(): Boolean = delay.isZero || delay.isNegative

    override fun toString() = toHumanString()
    fun toHumanString() = delay.toHumanString()
}
