/*
 * Runs a block under the read or write lock of a ReadWriteLock, releasing it afterwards.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.concurrent.locks.ReadWriteLock

import kotlin.concurrent.withLock

fun <R> ReadWriteLock.withReadLock(block: () -> R): R = readLock().withLock { block() }

fun <R> ReadWriteLock.withWriteLock(block: () -> R): R = writeLock().withLock { block() }
