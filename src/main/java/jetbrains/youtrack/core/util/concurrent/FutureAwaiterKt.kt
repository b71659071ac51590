/*
 * Entry point that creates a FutureAwaiter with the given timeout, for chained calls.
 */
package jetbrains.youtrack.core.util.concurrent

import java.time.Duration

fun awaitFuture(timeout: Duration) = FutureAwaiter(timeout)
