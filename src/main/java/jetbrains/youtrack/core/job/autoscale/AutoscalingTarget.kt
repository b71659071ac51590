/*
 * Checks a JobThreadPool's queue at a fixed interval and changes its maxPoolSize by one unit at a
 * time, borrowing units from a CapacityPool. start schedules applyOnce on a scheduler that all
 * targets share. Each run either scales out or returns one unit taken earlier, and stop cancels
 * the schedule and returns every unit still held. start may be called only once per instance.
 */
package jetbrains.youtrack.core.job.autoscale

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.youtrack.core.job.JobThreadPool
import jetbrains.youtrack.core.util.concurrent.DaemonScheduledExecutor

import mu.KLogger

class AutoscalingTarget(val threadPool: JobThreadPool,
                        val checkIntervalSec: Long,
                        val queueSizeThreshold: Int,
                        val capacityPool: CapacityPool,
                        private val logger: KLogger) {

    /**
     * Units taken from capacityPool and not yet returned; stop() and scaleIn() release exactly
     * this many, one at a time, as stop() and applyOnce() never run together.
     */
    private val scaleSteps = AtomicInteger(0)

    private var future: Future<*>? = null

    fun start() {
        future?.let { throw IllegalStateException("Autoscaling already enabled") }
        // The first check runs at once, with no initial delay, and later checks run every
        // checkIntervalSec seconds.
        future = scheduler.scheduleAtFixedRate(this::applyOnce, 0, checkIntervalSec, TimeUnit.SECONDS)
    }

    @Synchronized
    fun stop() {
        future?.cancel(false)
        // return the capacity taken by every scale-out step
        while (scaleSteps.get() != 0) {
            capacityPool.releaseOne()
            scaleSteps.decrementAndGet()
        }
    }

    @Volatile
    private var applyingThread: Thread? = null

    /**
     * True on the thread running this target's check: the pool lets only this resizing through.
     */
    val isApplying: Boolean get() = applyingThread == Thread.currentThread()

    @Synchronized
    fun applyOnce() {
        applyingThread = Thread.currentThread()
        try {
            // Growth needs a long queue and all allowed threads in use. For example, with a
            // threshold of 100, 150 pending tasks and 4 of 4 threads running, the pool grows to 5
            // if a unit is granted.
            if (threadPool.pendingTaskCount > queueSizeThreshold && threadPool.currentPoolSize >= threadPool.maxPoolSize) {
                scaleOut()
            } else if (scaleSteps.get() > 0) {
                scaleIn()
            }
        } finally {
            applyingThread = null
        }
    }

    private fun scaleOut() {
        capacityPool.tryAcquireOne {
            val oldSize = threadPool.maxPoolSize
            val newSize = oldSize + it
            threadPool.maxPoolSize = newSize
            scaleSteps.incrementAndGet()
            logger.info("Scaled out from $oldSize to $newSize")
        }
    }

    private fun scaleIn() {
        capacityPool.releaseOne()
        // The size never drops below 1, but the unit is still released and the step still counted
        // down.
        if (threadPool.maxPoolSize > 1) {
            val oldSize = threadPool.maxPoolSize
            val newSize = oldSize - 1
            threadPool.maxPoolSize = newSize
            logger.info("Scaled in from $oldSize to $newSize")
        }
        scaleSteps.decrementAndGet()
    }

    override fun toString(): String =
            "${this.javaClass.simpleName}(capacityPool=$capacityPool, checkInterval=$checkIntervalSec, " +
                    "queueScaleThreshold=$queueSizeThreshold)"

    companion object {
        /**
         * A single scheduler is held in the companion object, so every target's checks share it.
         */
        private val scheduler = DaemonScheduledExecutor("threadpool-autoscaling")
    }
}
