/*
 * Exposes a settable reference to the thread running the object, or null.
 */
package jetbrains.youtrack.core.job

interface ExecutingThreadAware {
    var executingThread: Thread?
}
