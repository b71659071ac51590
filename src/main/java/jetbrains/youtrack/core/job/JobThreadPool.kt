/*
 * An executor service that also reports queue and thread counts and lets the maximum thread count
 * be changed.
 */
package jetbrains.youtrack.core.job

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

import jetbrains.youtrack.core.job.priority.PriorityRunnable

interface JobThreadPool : ExecutorService {
    val pendingTaskCount: Int
    var maxPoolSize: Int
    val currentPoolSize: Int
    val activeThreads: Int

    fun submitTask(task: PriorityRunnable): Future<*> = submit(task)
}
