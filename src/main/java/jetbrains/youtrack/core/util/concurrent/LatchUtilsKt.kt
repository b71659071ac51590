/*
 * Waits on a latch for at most the duration, throwing TimeoutException instead of returning false
 * when the count has not reached zero.
 */
package jetbrains.youtrack.core.util.concurrent

import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import jetbrains.youtrack.core.util.time.toHumanString

fun CountDownLatch.awaitAtMost(duration: Duration) {
    val ok = await(duration.toMillis(), TimeUnit.MILLISECONDS)
    if (!ok) {
        throw TimeoutException("Timeout while waiting for latch ${duration.toHumanString()}")
    }
}
