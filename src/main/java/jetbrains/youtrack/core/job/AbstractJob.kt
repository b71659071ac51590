/*
 * Base class for jobs that keeps a lifecycle state in an atomic reference, moving NEW or DELAYED
 * to PENDING, then to RUNNING and on to COMPLETED or FAILED, or to CANCELED before it runs. Each
 * transition is a compare-and-set, and a successful change notifies onStateChanged. Execution
 * records timing, invokes the start and finish callbacks around execute, and keeps any thrown
 * error. A finished job can be reset to NEW for reuse.
 */
package jetbrains.youtrack.core.job

import java.time.Clock
import java.util.concurrent.atomic.AtomicReference

import jetbrains.youtrack.core.job.context.Contextual
import jetbrains.youtrack.core.job.priority.JobPriority

abstract class AbstractJob(clock: Clock = Clock.systemUTC()) : Job, Contextual, ExecutingThreadAware {
    override val id = JobId(this::class)

    /**
     * Human readable information about job, useful for logs and monitoring
     */
    open val metadata: String? = null

    open val isDaemon: Boolean = false

    open val priority: JobPriority = JobPriority.NORMAL

    var onStarted: (() -> Unit)? = null

    var onFinished: ((Throwable?) -> Unit)? = null

    val timing = JobTiming(clock)

    final override val state: JobState get() = stateRef.get()

    private val stateRef = AtomicReference(JobState.NEW)

    internal var onStateChanged: ((from: JobState, to: JobState) -> Unit)? = null

    fun isFinished(): Boolean {
        return JobState.terminated.contains(state)
    }

    protected fun reset() {
        // Only terminal states may return to NEW; otherwise check throws IllegalStateException.
        check(isFinished()) { "Job $id should be finished before resetting" }
        stateRef.set(JobState.NEW)
        executionError = null
        timing.reset()
    }

    internal fun pending() {
        trySetStateFromAnyAndCheck(
            fromAny = listOf(JobState.NEW, JobState.DELAYED),
            to = JobState.PENDING
        )
        timing.onSubmitted()
    }

    internal fun delayed() {
        trySetStateAndCheck(
            expectedFrom = JobState.NEW,
            to = JobState.DELAYED
        )
    }

    /**
     * Returns false when another caller already moved the job off PENDING, for example after
     * tryCancel won.
     */
    internal fun tryExecute(): Boolean {
        if (!canExecute()) return false
        doExecute()
        return true
    }

    private fun canExecute(): Boolean {
        return trySetState(
            expectedFrom = JobState.PENDING,
            to = JobState.RUNNING
        )
    }

    @Suppress("TooGenericExceptionCaught")
    private fun doExecute() {
        try {
            timing.onStarted()
            // If onStarted throws, the job is marked FAILED without execute running.
            onStarted?.invoke()
            execute()
            trySetStateAndCheck(expectedFrom = JobState.RUNNING, to = JobState.COMPLETED)
        } catch (t: Throwable) {
            executionError = t
            trySetStateAndCheck(expectedFrom = JobState.RUNNING, to = JobState.FAILED)
        } finally {
            timing.onFinished()
            // Runs even on failure, passing the recorded error, or null on success.
            onFinished?.invoke(executionError)
        }
    }

    /**
     * A RUNNING or terminated job cannot be canceled; false is returned.
     */
    internal fun tryCancel(): Boolean {
        return trySetStateFromAny(
            fromAny = listOf(JobState.NEW, JobState.PENDING, JobState.DELAYED),
            to = JobState.CANCELED
        )
    }

    var executionError: Throwable? = null
        private set

    override var executingThread: Thread? = null

    private fun trySetState(expectedFrom: JobState, to: JobState): Boolean {
        return trySetStateFromAny(
            listOf(expectedFrom),
            to
        )
    }

    private fun trySetStateAndCheck(expectedFrom: JobState, to: JobState) {
        trySetStateFromAnyAndCheck(
            listOf(expectedFrom),
            to
        )
    }

    private fun trySetStateFromAnyAndCheck(fromAny: List<JobState>, to: JobState) {
        val changed = trySetStateFromAny(fromAny, to)
        check(changed) { "Unable to set job $id state to $to as in $state" }
    }

    private fun trySetStateFromAny(fromAny: List<JobState>, to: JobState): Boolean {
        // Tries each source state in order and stops at the first successful compare-and-set; for
        // example, pending() on a DELAYED job fails on NEW, then succeeds on DELAYED.
        val changedFrom = fromAny.firstOrNull { stateRef.compareAndSet(it, to) }
        return if (changedFrom != null) {
            onStateChanged?.invoke(changedFrom, to)
            true
        } else {
            false
        }
    }

    override fun toString(): String {
        // listOfNotNull drops the thread and error entries when they are null.
        val properties = listOfNotNull(
            "metadata=$metadata",
            "state=$state",
            "priority=$priority",
            executingThread?.let { "executingThread=${it.name}" },
            executionError?.let { "error=${it.message}" },
            "timing=($timing)"
        ).joinToString(", ")
        return "$id($properties)"
    }
}
