package jetbrains.youtrack.core.job

import java.time.Clock
import java.time.Duration
import java.time.Instant

/**
 * When a job was handed to the pool, started and finished; a time still going is measured up to now.
 */
class JobTiming(private val clock: Clock) {
    @Volatile private var submitted: Instant? = null
    @Volatile private var started: Instant? = null
    @Volatile private var finished: Instant? = null

    fun reset() {
        submitted = null
        started = null
        finished = null
    }

    fun onSubmitted() { submitted = clock.instant() }

    fun onStarted() { started = clock.instant() }

    fun onFinished() { finished = clock.instant() }

    fun pendingTime(): Duration? = submitted?.let { Duration.between(it, started ?: clock.instant()) }

    fun runningTime(): Duration? = started?.let { Duration.between(it, finished ?: clock.instant()) }

    override fun toString() = "pending=${pendingTime()?.toMillis()}ms, running=${runningTime()?.toMillis()}ms"
}
