/*
 * True while a future has neither completed nor been cancelled.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.concurrent.Future

fun Future<*>.isActive() = !isDone && !isCancelled
