package io.cso.channels

import io.cso.Proc
import io.cso.channels.Alt.{BranchStatus, CLOSED, NO, YES}
import io.cso.fiber.ProcessManager

import java.util.concurrent.atomic.AtomicLong

import scala.annotation.tailrec

trait Channel[T] extends InPort[T] with OutPort[T] {

  protected[this] def values: Iterator[T]

  /** Collects the values on a separate thread.  Warning: blocks the thread. */
  protected[cso] def valuesBlocking: Iterator[T] = {
    var result: Iterator[T] = null
    ProcessManager.startBlockThread(new Proc {
      override def run(): Unit = result = values
      override def getName: String = "cso-runtime-internal"
    })
    result
  }
}

object Channel {

  /** A channel whose writers wait for a reader; a fair one pairs them in arrival order. */
  def synchronous[T](fair: Boolean = false): SynchronousChannel[T] = new SynchronousChannel[T](fair)

  /** A channel holding up to `capacity` values, which must be positive. */
  def buffered[T](capacity: Int): LinkedBufferedChannel[T] = new LinkedBufferedChannel[T](capacity)
}

/**
 * The low 32 bits of the state hold the count; the high 32 bits hold a signed commitDiffCount, and
 * Int.MinValue there means closed.
 */
object BufferedChannelUtils {
  final private val MASK = 0xffffffffL
  final private val twoPow32 = 1L << 32
}
/** Utility for implementing buffered channels with commit. */
trait BufferedChannelUtils[T] { this: AltRegister[T] =>
  import BufferedChannelUtils._

  /**
   * Count and commitDiffCount share one long so both change in a single compare-and-set.
   */
  private[this] final val atomic = new AtomicLong(0)

  /** This must be initialised to a positive value.*/
  protected[this] val capacity: Int

  /** Try to establish a rendezvous or increment the writer count.  Returns
    * the count before incrementing. */
  @tailrec
  protected[this] final def getAndIncCountDecAltWriters: Int = {
    val current = atomic.get()
    val count = (current & MASK).toInt
    val commitDiffCount = (current >> 32).toInt // >> is arithmetic, so this is signed
    val newValue =
      // When closed, only the low half changes, and the closed marker stays in the high half.
      if (commitDiffCount == Int.MinValue) {
        // the channel has been closed but we didn't know that
        current + 1L
      } else {
        ((commitDiffCount-1).toLong << 32) | (count+1).toLong
      }
    // Another thread changed the state, so retry with a fresh read.
    if (atomic.compareAndSet(current, newValue)) count else getAndIncCountDecAltWriters
  }

  /** Try to establish a rendezvous or increment the reader count.  Returns
    * the count before incrementing. */
  @tailrec
  protected[this] final def getAndDecCountDecAltReaders: Int = {
    val current = atomic.get()
    val newValue =
      if ((current >> 32).toInt != Int.MinValue) {
        // channel open
        current + twoPow32 - 1L
      } else {
        // the channel has been closed but we didn't know that
        current - 1L
      }
    if (! atomic.compareAndSet(current, newValue)) getAndDecCountDecAltReaders
    else (current & MASK).toInt
  }

  protected[this] final def incCount: Unit = {
    atomic.incrementAndGet()
  }

  protected[this] final def decCount: Unit = {
    atomic.decrementAndGet()
  }

  protected[this] final def getAndIncCount: Int = {
    (atomic.getAndIncrement() & MASK).toInt
  }

  /** Decrement the count and return its previous value. */
  protected[this] final def getAndDecCount: Int = {
    (atomic.getAndDecrement() & MASK).toInt
  }

  protected[this] final def getCount: Int = {
    (atomic.get() & MASK).toInt
  }

  /** Commit the alt unless the channel is closed. */
  @tailrec
  private[this] final def checkAndIncAltReaders: BranchStatus = {
    val current = atomic.get()
    val commitDiffCount = (current >> 32).toInt // >> is arithmetic, preserving sign
    if (commitDiffCount == Int.MinValue) CLOSED
    else {
      val count = (current & MASK).toInt // this operation is safe
      val total = count + commitDiffCount
      assert(0 <= count && count <= capacity, s"0 <= count = $count <= $capacity")
      assert(0 <= total && total <= capacity, s"0 <= $count + $commitDiffCount = $total <= $capacity [current = $current]")
      // A total of 0 means nothing is available to read, so the caller must register instead.
      if (total == 0) NO
      else {
        // Takes one from commitDiffCount and leaves count as it is.
        val newValue = ((commitDiffCount - 1).toLong << 32) | count.toLong
        if (atomic.compareAndSet(current, newValue))
          YES
        else
          checkAndIncAltReaders
      }
    }
  }

  /** Commit the alt unless the channel is closed. */
  @tailrec
  private[this] final def checkAndIncAltWriters: BranchStatus = {
    val current = atomic.get()
    val commitDiffCount = (current >> 32).toInt // >> is arithmetic, preserving sign
    if (commitDiffCount == Int.MinValue) CLOSED
    else {
      val count = (current & MASK).toInt         // & not arithmetic, as unsigned
      val total = count + commitDiffCount
      assert(0 <= count && count <= capacity, s"0 <= count = $count <= $capacity")
      assert(0 <= total && total <= capacity, s"0 <= $count + $commitDiffCount = $total <= $capacity [current = $current]")
      // At capacity there is no room, so the writer must register.
      if (total == capacity) NO
      else if (atomic.compareAndSet(current, current + twoPow32))
        YES
      else
        checkAndIncAltWriters
    }
  }

  protected[this] final def isClosed: Boolean =
    (atomic.get >> 32).toInt == Int.MinValue

  /** Closes the channel; returns false if it was already closed. */
  protected[this] final def setClosed: Boolean = {
    @tailrec def rec: Boolean = {
      val current = atomic.get
      if ((current >> 32).toInt == Int.MinValue)
        false
      else {
        val count = current & MASK
        // The count is kept through close; only the high half is replaced by the marker.
        val newValue = (Int.MinValue.toLong << 32) | count
        if (! atomic.compareAndSet(current, newValue))
          rec
        else
          true
      }
    }
    rec
  }

  final def isOpen() = ! isClosed
  final def isOpenForWrite() = ! isClosed

  final def registerIn (a: GeneralisedAlt, n: Int): BranchStatus = {
    val result = checkAndIncAltReaders
    // Only NO leads to registration; YES and CLOSED are returned as they are.
    if (result != NO) result else register(a, true, n)
  }
  final def registerOut(a: GeneralisedAlt, n: Int): BranchStatus = {
    val result = checkAndIncAltWriters
    if (result != NO) result else register(a, false, n)
  }

  private[cso] final def commitIn: Boolean = checkAndIncAltReaders == YES
  private[cso] final def commitOut: Boolean = checkAndIncAltWriters == YES

}

trait DualAltChannel[T] extends Channel[T] with InPortForAlt[T] with OutPortForAlt[T] with AltRegister[T]
