/*
 * A ThreadPoolExecutor that keeps its core and maximum sizes equal, so it creates threads up to
 * that size before queueing and lets idle ones time out after 60 seconds. The size can be changed
 * at runtime under a lock unless an autoscaling target is active and not in the middle of applying
 * a change. Autoscaling is enabled by building an AutoscalingTarget from this pool and the
 * injected CapacityPool, and only one target may exist at a time. The volatile target field is
 * read by the lock-free getters and the size setter.
 */
package jetbrains.youtrack.core.job

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import jetbrains.youtrack.core.configuration.Parameter
import jetbrains.youtrack.core.job.autoscale.AutoscalingTarget
import jetbrains.youtrack.core.job.autoscale.CapacityPool
import jetbrains.youtrack.core.job.autoscale.jmx.JobThreadPoolAutoscalable
import jetbrains.youtrack.core.job.jmx.JobThreadPoolMBean
import jetbrains.youtrack.core.job.multitenant.MultitenantFairTaskQueue
import jetbrains.youtrack.core.util.concurrent.NamedThreadFactory
import jetbrains.youtrack.core.util.logging.Logging
import mu.KLogger
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.annotation.Autowired

abstract class AbstractJobThreadPool(val name: String,
                                     maxPoolSize: Int,
                                     queue: BlockingQueue<Runnable>) :
    ThreadPoolExecutor(maxPoolSize, maxPoolSize, 60, TimeUnit.SECONDS, queue, NamedThreadFactory(name)),
    JobThreadPool, JobThreadPoolMBean, JobThreadPoolAutoscalable, DisposableBean {

    init {
        // Core size always equals max size, so without core timeout no thread would ever be
        // reclaimed once started.
        allowCoreThreadTimeOut(true)
    }

    private val poolSizeMonitor = ReentrantLock()

    /**
     * Counts tasks waiting in the queue that no thread has started yet.
     */
    override val pendingTaskCount get() = queue.size

    protected val logger: KLogger = Logging.forAbstractClassWithSubclass(AbstractJobThreadPool::class.java, javaClass)

    /**
     * The parameter is read once here, and the pool uses the multitenant fair queue.
     */
    constructor(name: String, maxPoolSizeParam: Parameter<Int>) : this(name, maxPoolSizeParam.value, MultitenantFairTaskQueue())

    override var maxPoolSize: Int
        get() = maximumPoolSize
        set(newSize) {
            // Manual resizing is rejected while autoscaling owns the pool size; the autoscaling
            // check itself resizes it.
            if (currentAutoscalingTarget?.isApplying == false) throw IllegalStateException("Cannot change max pool size while autoscaling is enabled")

            val oldSize = maximumPoolSize
            poolSizeMonitor.withLock {
                // ThreadPoolExecutor rejects a max below core and a core above max, so the order
                // depends on direction: growing 4 to 8 raises max first, while shrinking 8 to 4
                // lowers core first.
                if (newSize > maximumPoolSize) {
                    maximumPoolSize = newSize
                    corePoolSize = newSize
                } else {
                    corePoolSize = newSize
                    maximumPoolSize = newSize
                }
            }
            logger.info { "Changed max pool size from $oldSize to $newSize" }
        }

    override val activeThreads: Int get() = activeCount
    override val currentPoolSize: Int get() = poolSize

    /**
     * Injected by field; enableAutoscaling checks that it was set before using it.
     */
    @Autowired
    private lateinit var capacityPool: CapacityPool

    /**
     * Volatile so that the getters and the size setter, which take no lock, see the latest target.
     */
    @Volatile
    private var currentAutoscalingTarget: AutoscalingTarget? = null
    private val autoscalingMonitor = ReentrantLock()

    /**
     * Fails on a second call and when no capacity pool was injected; the target is stored before
     * it is started.
     */
    override fun enableAutoscaling(checkIntervalSec: Long, queueSizeThreshold: Int) {
        autoscalingMonitor.withLock {
            if (currentAutoscalingTarget != null) {
                throw IllegalStateException("Autoscaling already enabled")
            }
            if (this::capacityPool.isInitialized.not()) {
                throw IllegalStateException("Capacity pool is not initialized")
            }
            val autoscalingTarget = AutoscalingTarget(this, checkIntervalSec, queueSizeThreshold, capacityPool, logger)
            currentAutoscalingTarget = autoscalingTarget
            autoscalingTarget.start()
            logger.info { "Enabled autoscaling (checkIntervalSec=$checkIntervalSec, queueSizeThreshold=$queueSizeThreshold)" }
        }
    }

    /**
     * Can be called repeatedly: it stops and clears any target and logs only when one existed.
     */
    override fun disableAutoscaling() {
        autoscalingMonitor.withLock {
            currentAutoscalingTarget?.stop()
            val wasEnabled = currentAutoscalingTarget != null
            currentAutoscalingTarget = null
            if (wasEnabled) logger.info { "Disabled autoscaling" }
        }
    }

    override fun getAutoscalingInfo(): String? = currentAutoscalingTarget?.toString()
    override fun getAutoscalingEnabled(): Boolean = currentAutoscalingTarget != null

    /**
     * Shutdown stops accepting tasks and lets queued ones finish; autoscaling is stopped
     * afterwards so it no longer resizes the pool.
     */
    override fun destroy() {
        logger.trace { "Destroying thread pool..." }
        shutdown()
        disableAutoscaling()
    }
}
