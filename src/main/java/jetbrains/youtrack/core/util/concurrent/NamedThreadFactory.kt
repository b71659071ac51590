/*
 * Wraps another thread factory, renaming each thread to the pool name, a dash and a sequence
 * number, and setting its daemon flag.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(
    private val poolName: String,
    private val isDaemonThreads: Boolean = false,
    private val delegate: ThreadFactory = Executors.defaultThreadFactory()
) : ThreadFactory {
    private val threadNumber = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread {
        val thread = delegate.newThread(r)
        // Numbers start at 1 and come from an atomic counter, e.g. pool name "io" yields io-1,
        // io-2.
        thread.name = poolName + "-" + threadNumber.getAndIncrement()
        thread.isDaemon = isDaemonThreads
        return thread
    }
}
