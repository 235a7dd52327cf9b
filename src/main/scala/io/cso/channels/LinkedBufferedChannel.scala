package io.cso.channels

import java.util.NoSuchElementException

import io.cso._
import io.cso.annotation.Pausable
import io.cso.locks.ReentrantTaskLock

/**
 * A channel based on linked nodes.
 * This channel orders elements FIFO (first-in-first-out).
 * The <em>head</em> of the channel is that element that has been on the
 * channel the longest time.
 * The <em>tail</em> of the channel is that element that has been on the
 * channel the shortest time. New elements
 * are inserted at the tail of the channel, and the read channel operation
 * obtains an element at the head of the channel.
 *
 * @tparam E the type of elements held in this channel
 */
final class LinkedBufferedChannel[E] private[cso](override protected[this] val capacity: Int) extends DualAltChannel[E] with BufferedChannelUtils[E] {

  if (capacity <= 0) throw new IllegalArgumentException

  /**
   * Head of linked list.
   * Invariant: head.item == null
   */
  private[this] var head: Node[E] = new Node[E](null.asInstanceOf[E])

  /**
   * Tail of linked list.
   * Invariant: last.next == null
   */
  private[this] var last = head

  /** Lock held by read operations */
  private[this] final val takeLock = new ReentrantTaskLock
  /** Wait queue for waiting readers */
  private[this] final val notEmpty = takeLock.newTaskCondition

  /** Lock held by write operations */
  private[this] final val putLock = new ReentrantTaskLock
  /** Wait queue for waiting writers */
  private[this] final val notFull = putLock.newTaskCondition

  // Signal methods

  /**
   * Signals a waiting reader.
   */
  @throws[Pausable]
  private[this] def signalNotEmpty: Unit = {
    // A condition may only be signalled while its own lock is held. Callers release the other lock
    // first, so one thread never holds both here.
    takeLock.lock()
    notEmpty.signal()
    takeLock.unlock()
  }

  /**
   * Signals a waiting writer.
   */
  @throws[Pausable]
  private[this] def signalNotFull: Unit = {
    putLock.lock()
    notFull.signal()
    putLock.unlock()
  }

  /**
   * Inserts the specified element at the tail of this channel.
   */
  private[this] def enqueue(node: Node[E]): Unit = {
    assert(last.next eq null)
    last.next = node
    last = node
  }

  /**
   * Removes a node from head of queue.
   */
  private[this] def dequeue: E = {
    assert(head.item == null)
    val h = head
    val first = h.next
    h.next = h // help GC
    head = first
    val x = first.item
    // The dequeued node becomes the new head, and clearing its item restores head.item == null.
    first.item = null.asInstanceOf[E]
    x
  }

  /**
   * Implementation of a write operation. A write may be in the context of an alternative or not.
   */
  @inline def writeImpl(fromAltContext: Boolean, e: E): Unit = {
    // A null item is reserved for the head node.
    if (e == null) throw new IllegalArgumentException
    // Note: convoying is minimized based on the "two lock queue" algorithm
    // from Michael & Scott.
    val node = new Node(e)
    // c stays -1 if the write throws before enqueuing, so no reader is signalled.
    var c = -1
    putLock.lock()
    try {
      // Writes from an alternative skip the closed check.
      if (!fromAltContext && isClosed) throw Closed
      releaseRegistered(false)
      while (getCount == capacity) {
        notFull.awaitUninterruptibly()
        if (!fromAltContext && isClosed) throw Closed
      }
      enqueue(node)
      c = if (fromAltContext) getAndIncCountDecAltWriters else getAndIncCount
      // Writers wake each other in turn. c is the count before this write, so with capacity 3 and
      // c = 0 the count is now 1 and another writer may proceed.
      if (c + 1 < capacity) notFull.signal()
    } finally putLock.unlock()
    // the channel was empty before this write
    if (c == 0) signalNotEmpty
  }

  /**
   * Implementation of a read operation. A read may be in the context of an alternative or not.
   */
  @inline def readImpl(fromAltContext: Boolean): E = {
    var x: E = null.asInstanceOf[E]
    var c = -1
    takeLock.lock()
    try {
      releaseRegistered(true)
      while (getCount == 0) {
        // Closure is checked only when the channel is empty, so readers still drain buffered items
        // after close.
        if (!fromAltContext && isClosed) {
          // close signals notEmpty only once, so each reader that finds the channel closed and
          // empty wakes the next one before throwing.
          notEmpty.signal() // propagate to a non-alt get
          throw Closed
        }
        notEmpty.awaitUninterruptibly()
      }
      x = dequeue
      c = if (fromAltContext) getAndDecCountDecAltReaders else getAndDecCount
      // c is the count before this read. When c > 1, items remain, so the next reader is woken
      // without a writer taking takeLock.
      if (c > 1) notEmpty.signal()
    } finally takeLock.unlock()
    // the channel was full before this read
    if (c == capacity) signalNotFull
    x
  }

  // Read/Write interface

  def ?(): E = readImpl(false)
  def read(): E = readImpl(false)

  def !(e: E): Unit = writeImpl(false, e)
  def write(e: E): Unit = writeImpl(false, e)

  // AltReadChannel interface

  def altRead: E = readImpl(true)
  def altWrite(e: E): Unit = writeImpl(true, e)

  // Locks a channel preventing reads/writes
  private[this] def fullyLock: Unit = { putLock.lock(); takeLock.lock() }
  private[this] def fullyUnlock: Unit = { takeLock.unlock(); putLock.unlock() }

  /**
   * Closes the channel. Subsequent non-alternative reads/writes will throw
   * Closed.
   * Waiting readers and writers are signalled, so that they
   * can observe the closure.
   */
  override def close: Unit = {
    if (setClosed) {
      fullyLock
      // Only one reader is woken here. Further readers are woken one by one through the signal in
      // readImpl.
      notEmpty.signal()
      notFull.signalAll()
      altCloseHook()
      fullyUnlock
    }
  }

  // ReadChannel Interface

  def ?[U](f: PausableFunction1[E, U]): U = f(?())
  def ?[U](f: E => U): U = f(?())

  override protected[cso] def values: Iterator[E] = {
    // Both locks are held so both passes see the same nodes and the array size matches.
    fullyLock
    try {
      var size: Int = 0
      var p = head.next
      while (p ne null) {
        size += 1
        p = p.next
      }
      val a = new Array[Any](size)
      var k = 0
      p = head.next
      while (p ne null) {
        a(k) = p.item
        k += 1
        p = p.next
      }
      new Iterator[E] {
        private var index = 0

        def hasNext: Boolean = index < a.length

        def next(): E = {
          if (index >= a.length) {
            throw new NoSuchElementException
          } else {
            val value = a(index).asInstanceOf[E]
            index += 1
            value
          }
        }
      }
    } finally {
      fullyUnlock
    }
  }
}
