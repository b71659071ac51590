/*
 * Waits for futures to finish within one shared timeout budget, turns a timeout into a
 * TimeoutException with a configurable message, and returns the elapsed time.
 */
package jetbrains.youtrack.core.util.concurrent

import java.time.Duration
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import jetbrains.youtrack.core.util.time.toHumanString

import mu.KLogging

class FutureAwaiter(val timeout: Duration) {
    private var timeoutMessage: () -> String = { "Condition is not met after timeout period of ${timeout.toHumanString()}" }

    fun withTimeoutMessage(message: () -> String): FutureAwaiter {
        timeoutMessage = message
        return this
    }

    fun untilDone(future: Future<*>) = untilAllDone(listOf(future))

    fun untilAllDone(futures: List<Future<*>>): Duration {
        val start = System.nanoTime()
        futures.forEach { future ->
            val timeLeft = timeout.minusNanos(System.nanoTime() - start)
            try {
                future.get(timeLeft.toMillis(), TimeUnit.MILLISECONDS)
            } catch (timeoutException: TimeoutException) {
                // Only the message is replaced; other exceptions from get propagate unchanged.
                throw TimeoutException(timeoutMessage())
            }

        }
        return Duration.ofNanos(System.nanoTime() - start)
    }

    companion object : KLogging()
}
