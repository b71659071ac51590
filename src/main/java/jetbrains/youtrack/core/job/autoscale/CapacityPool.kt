package jetbrains.youtrack.core.job.autoscale

interface CapacityPool {

    /**
     * Acquires one unit of capacity from the pool. Returns > 0 if capacity was successfully acquired,
     * zero otherwise.
     */
    fun acquireOne(): Int

    /**
     * Releases one unit acquired via [acquireOne].
     */
    fun releaseOne()

    /**
     * Calls block with the acquired amount only on success; on an exhausted pool it returns false
     * without calling it.
     */
    fun tryAcquireOne(block: (Int) -> Unit): Boolean {
        val acquired = acquireOne()
        return if (acquired > 0) {
            block(acquired)
            true
        } else {
            false
        }
    }
}
