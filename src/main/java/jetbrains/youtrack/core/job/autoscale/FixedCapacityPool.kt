/*
 * Holds limit units of capacity in a Semaphore and exposes the remaining and initial counts over
 * JMX.
 */
package jetbrains.youtrack.core.job.autoscale

import java.util.concurrent.Semaphore

import jetbrains.youtrack.core.job.autoscale.jmx.CapacityPoolMBean

class FixedCapacityPool(val limit: Int) : CapacityPool, CapacityPoolMBean {
    private val semaphore = Semaphore(limit)

    /**
     * tryAcquire does not block, so when no permits are left this returns 0 at once.
     */
    override fun acquireOne(): Int = if (semaphore.tryAcquire()) 1 else 0

    override fun releaseOne() = semaphore.release()

    override fun getCapacityLeft(): Int = semaphore.availablePermits()

    override fun getInitialCapacity(): Int = limit

    override fun toString(): String = "${this.javaClass.simpleName}(limit=$limit, left=${getCapacityLeft()})"
}
