/*
 * Shuts an executor down in two stages, each waiting up to the full timeout, so the total wait can
 * reach twice the timeout.
 */
package jetbrains.youtrack.core.util.concurrent

import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

fun ExecutorService.shutdownGracefully(timeout: Duration) {
    shutdown()
    try {
        var terminated = awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)
        if (!terminated) {
            // The second stage interrupts running tasks; if they still do not stop, a
            // RuntimeException is thrown.
            shutdownNow()
            terminated = awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)
            if (!terminated) {
                throw RuntimeException("Unable to terminated executor service properly withing giving time frame")
            }
        }
    } catch (interruptedException: InterruptedException) {
        shutdownNow()
        // Restores the interrupt flag so callers can still see the interruption.
        Thread.currentThread().interrupt()
    }
}
