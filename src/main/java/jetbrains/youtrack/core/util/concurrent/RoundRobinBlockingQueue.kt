/*
 * A blocking queue that groups elements by a key computed from each element and serves the keys in
 * rotation. Each key owns a SubQueue built by the queue supplier. The main queue holds each
 * non-empty SubQueue once, in the order it will next be served. Producers find or create the
 * SubQueue under putLock and append it to the main queue when it becomes non-empty. Consumers
 * under takeLock poll the head SubQueue, take one element, and re-append it if it still holds
 * anything.
 */
package jetbrains.youtrack.core.util.concurrent

import java.util.HashMap
import java.util.NoSuchElementException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Function
import java.util.function.Supplier
import kotlin.concurrent.withLock

/**
 * Example: with keys a and b, putting a1, a2, b1 makes the main queue [A, B]. Successive takes
 * give a1 (main queue becomes [B, A]), then b1 (B is now empty and is not re-appended), then a2.
 */
class RoundRobinBlockingQueue<E : Any, K : Any>(
  private val elementToKeyMapper: Function<E, K>,
  private val queueSupplier: Supplier<BlockingQueue<E>> = Supplier { LinkedBlockingQueue() }
) : BlockingQueue<E> {
  private val mainQueue = LinkedBlockingQueue<SubQueue<E, K>>()
  // A plain HashMap, changed only under putLock or the full lock. Entries stay after their
  // SubQueue empties, so a key keeps reusing its SubQueue until clear.
  private val subQueues = HashMap<K, SubQueue<E, K>>()
  private val putLock = ReentrantLock()
  private val takeLock = ReentrantLock()
  // Total number of elements across all sub queues. size reads it without taking a lock.
  private val count = AtomicInteger()

  override fun add(element: E): Boolean {
    return putOneWithSubQueue(element) { q, e -> q.add(e) }
  }

  override fun addAll(elements: Collection<E>): Boolean {
    var modified = false
    for (element in elements) {
      if (add(element)) {
        modified = true
      }
    }
    return modified
  }

  override fun offer(element: E): Boolean {
    return putOneWithSubQueue(element) { q, e -> q.offer(e) }
  }

  override fun offer(element: E, timeout: Long, unit: TimeUnit): Boolean {
    return offer(element)
  }

  override fun put(element: E) {
    putOneWithSubQueue(element) { q, e -> q.put(e); true }
  }

  // count grows only when the action returns true, so an offer that the delegate rejects leaves it
  // unchanged. tryEnqueue runs either way but only appends a non-empty SubQueue.
  private fun putOneWithSubQueue(element: E, putAction: (SubQueue<E, K>, E) -> Boolean): Boolean {
    putLock.withLock {
      val queue = getOrCreateQueue(element)
      return queue.putAndTryEnqueue {
        putAction(it, element)
      }.also { added ->
        if (added)
          count.incrementAndGet()
      }
    }
  }

  private fun getOrCreateQueue(element: E): SubQueue<E, K> {
    val key = elementToKeyMapper.apply(element)
    return subQueues.computeIfAbsent(key) { SubQueue(key, queueSupplier.get(), mainQueue) }
  }

  // The timeout bounds only the wait for a SubQueue to appear. Once one is obtained, its element
  // is taken without further waiting.
  override fun poll(timeout: Long, unit: TimeUnit): E? {
    takeLock.withLock {
      val first = mainQueue.poll(timeout, unit)
        ?: return null
      return first.computeAndEnqueueBack {
        it.pollNotNull()
      }.also {
        count.decrementAndGet()
      }
    }
  }

  override fun poll(): E? {
    takeLock.withLock {
      val first = mainQueue.poll()
        ?: return null
      return first.computeAndEnqueueBack {
        it.pollNotNull()
      }.also {
        count.decrementAndGet()
      }
    }
  }

  override fun remove(): E {
    return poll() ?: throw NoSuchElementException()
  }

  @Throws(InterruptedException::class)
  override fun take(): E {
    takeLock.withLock {
      val first = mainQueue.take()
      return first.computeAndEnqueueBack {
        it.pollNotNull()
      }.also {
        count.decrementAndGet()
      }
    }
  }

  // Returns the element that poll would return next, which is the head of the SubQueue at the
  // front of the rotation.
  override fun peek(): E? {
    takeLock.withLock {
      val first = mainQueue.peek()
      return first?.peek()
    }
  }

  override fun element(): E {
    return peek() ?: throw NoSuchElementException()
  }

  // A SubQueue sits in the main queue only while non-empty, and takeLock lets just one consumer
  // remove it at a time, so the poll here must find an element.
  private fun SubQueue<E, K>.pollNotNull() =
    poll() ?: error("Sub queue must not be empty when sits in the main queue")

  override fun clear() {
    withFullLock {
      mainQueue.clear()
      subQueues.values.forEach { it.clear() }
      subQueues.clear()
      count.set(0)
    }
  }

  override fun drainTo(collection: MutableCollection<in E>, maxElements: Int): Int {
    return withFullLock {
      doDrainTo(collection, maxElements)
    }
  }

  override fun drainTo(collection: MutableCollection<in E>): Int {
    return withFullLock {
      doDrainTo(collection)
    }
  }

  // Each polled SubQueue is drained up to the remaining limit, not one element at a time. Example:
  // with limit 5, A holds 3 and B holds 4. A gives 3 and is dropped. B gives 2 and is re-appended
  // with 2 left, and then left is 0, so the loop stops.
  private fun doDrainTo(collection: MutableCollection<in E>, maxElements: Int = Int.MAX_VALUE): Int {
    var totalDrained = 0
    var left = maxElements
    var queue = mainQueue.poll()
    while (queue != null) {
      val drained = queue.computeAndEnqueueBack {
        it.drainTo(collection, left)
      }
      count.addAndGet(-drained)
      left -= drained
      totalDrained += drained
      queue = if (left > 0) mainQueue.poll() else null
    }
    return totalDrained
  }

  override fun retainAll(elements: Collection<E>): Boolean {
    return withFullLock {
      mainQueue.modifyEach { it.retainAll(elements) }
    }
  }

  override fun remove(element: E): Boolean {
    return withFullLock {
      mainQueue.modifyEach { it.remove(element) }
    }
  }

  override fun removeAll(elements: Collection<E>): Boolean {
    return withFullLock {
      mainQueue.modifyEach { it.removeAll(elements) }
    }
  }

  // Applies the action once to every sub queue currently in the main queue, re-enqueueing the non-empty ones
  private fun BlockingQueue<SubQueue<E, K>>.modifyEach(action: (SubQueue<E, K>) -> Boolean): Boolean {
    // Each SubQueue that stays non-empty is re-appended at the tail, so without this snapshot the
    // loop would keep revisiting it. Example: [A, B, C] gives 3 visits, after which the order is
    // back to [A, B, C].
    val size = size
    var iterated = 0
    var modified = false
    var queue = poll()
    while (queue != null) {
      val initialSize = queue.size
      modified = queue.computeAndEnqueueBack { action(it) } || modified
      // Keeps count in step with the change; e.g. removeAll dropping 2 of 5 elements adds -2.
      count.addAndGet(queue.size - initialSize)
      iterated++
      if (iterated == size)
        break
      queue = poll()
    }
    return modified
  }

  // Reports unbounded whatever queue the supplier builds.
  override fun remainingCapacity(): Int = Int.MAX_VALUE

  override fun isEmpty(): Boolean = size == 0

  override val size: Int
    get() = count.get()

  override fun contains(element: E): Boolean {
    return withFullLock {
      mainQueue.any { it.contains(element) }
    }
  }

  override fun containsAll(elements: Collection<E>): Boolean {
    return withFullLock {
      elements.all { e -> mainQueue.any { q -> q.contains(e) } }
    }
  }

  override fun iterator(): MutableIterator<E> {
    return SubQueueIterator()
  }

  internal val subQueueCount: Int
    get() = subQueues.size

  override fun toString(): String {
    return "RoundRobinBlockingQueue(mainQueue=$mainQueue, subQueues=$subQueues)"
  }

  private inline fun <R> withFullLock(block: () -> R): R {
    fullyLock()
    try {
      return block()
    } finally {
      fullyUnlock()
    }
  }

  // Takes takeLock before putLock; fullyUnlock releases them in reverse order.
  private fun fullyLock() {
    takeLock.lock()
    putLock.lock()
  }

  private fun fullyUnlock() {
    putLock.unlock()
    takeLock.unlock()
  }

  // Walks the SubQueues in main queue order and each one's elements in its own order, so it lists
  // every element of one key before the next key, unlike take. hasNext reads nextIter without
  // locking.
  private inner class SubQueueIterator : MutableIterator<E> {
    lateinit var mainIter: MutableIterator<SubQueue<E, K>>

    var nextQueue: SubQueue<E, K>? = null
    var nextIter: MutableIterator<E>? = null

    var lastQueue: SubQueue<E, K>? = null
    var lastIter: MutableIterator<E>? = null

    init {
      withFullLock {
        mainIter = mainQueue.iterator()
        if (mainIter.hasNext()) {
          nextQueue = mainIter.next()
          nextIter = nextQueue!!.iterator()
        }
      }
    }

    override fun hasNext(): Boolean {
      return nextIter?.hasNext() ?: false
    }

    override fun next(): E {
      return withFullLock {
        val next = nextIter?.next() ?: throw NoSuchElementException()
        lastQueue = nextQueue
        lastIter = nextIter
        // Moves to the next SubQueue as soon as the current one is exhausted, so hasNext only has
        // to consult nextIter.
        if (nextIter?.hasNext() == false && mainIter.hasNext()) {
          nextQueue = mainIter.next()
          nextIter = nextQueue!!.iterator()
        }
        next
      }
    }

    override fun remove() {
      withFullLock {
        (lastIter ?: throw IllegalStateException("No element to remove")).remove()
        count.decrementAndGet()
        // If this removal emptied the SubQueue, tryDequeue takes it out of the main queue to keep
        // the non-empty rule.
        lastQueue?.tryDequeue()
      }
    }
  }

  private class SubQueue<E, K>(
    val key: K,
    val delegate: BlockingQueue<E>,
    val mainQueue: BlockingQueue<SubQueue<E, K>>
  ) : BlockingQueue<E> by delegate {
    private val lock = ReentrantLock()
    /**
     * Stays true while a consumer holds the SubQueue after polling it from the main queue, so a
     * concurrent put cannot append it a second time. computeAndEnqueueBack then re-appends it or
     * clears the flag under the same lock.
     */
    private var inMainQueue: Boolean = false

    fun putAndTryEnqueue(block: (SubQueue<E, K>) -> Boolean): Boolean {
      return lock.withLock {
        val result = block(this)
        tryEnqueue()
        result
      }
    }

    fun <R> computeAndEnqueueBack(block: (SubQueue<E, K>) -> R): R {
      return lock.withLock {
        val result = block(this)
        removeOrEnqueueBack()
        result
      }
    }

    fun tryDequeue(): Boolean {
      if (isEmpty()) {
        mainQueue.remove(this)
        inMainQueue = false
        return true
      }
      return false
    }

    private fun tryEnqueue() {
      if (!inMainQueue && !isEmpty()) {
        mainQueue.add(this)
        inMainQueue = true
      }
    }

    /**
     * Appends without checking the flag because the caller has just taken this SubQueue off the
     * main queue while the flag remained true.
     */
    private fun removeOrEnqueueBack() {
      if (isEmpty()) {
        inMainQueue = false
      } else {
        mainQueue.add(this)
      }
    }

    override fun toString(): String {
      return "SubQueue(key=$key, delegate=$delegate, inQueue=$inMainQueue)"
    }
  }
}
