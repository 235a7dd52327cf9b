package io.cso.channels

import java.util.ArrayDeque

import io.cso.annotation.Pausable
import io.cso.locks.ReentrantTaskLock

/**
 * Hands items between the writers and readers of a [[SynchronousChannel]].
 */
object SynchronousChannelTransferer {

  /** A transfer that waits for its counterpart. */
  final val REGULAR = 0
  /** A transfer from an alt, which completes with a counterpart that the alt reserved. */
  final val FROMALT = 1

  /** A writer (with its item) or a reader (item null) waiting for its counterpart. */
  private[channels] final class Waiter[E](var item: E) {
    /** Reserved by an alt, so only a transfer from an alt takes it, and closing does not end it. */
    var reserved = false
    var done = false
  }

  abstract class Transferer[E] {
    private[this] final val lock = new ReentrantTaskLock
    /** Signalled when a waiter is done or the channel closes. */
    private[this] final val changed = lock.newTaskCondition

    @volatile private[this] var open = true

    private[this] final val writers = new ArrayDeque[Waiter[E]]
    private[this] final val readers = new ArrayDeque[Waiter[E]]

    /** The order in which waiters are matched: oldest first or newest first. */
    protected[this] def inOrder(waiting: ArrayDeque[Waiter[E]]): java.util.Iterator[Waiter[E]]

    private[this] def find(waiting: ArrayDeque[Waiter[E]], reserved: Boolean): Waiter[E] = {
      val it = inOrder(waiting)
      while (it.hasNext) {
        val w = it.next()
        if (w.reserved == reserved) return w
      }
      null
    }

    /**
     * Transfers `e` to a reader when it is not null, else takes an item from a writer.
     *
     * @return the item transferred; with `FROMALT`, null when no counterpart was reserved.
     */
    @throws[Pausable]
    def transfer(e: E, mode: Int): E = {
      val (mine, others) = if (e != null) (writers, readers) else (readers, writers)
      lock.lock()
      try {
        if (mode == FROMALT) {
          val w = find(others, reserved = true)
          if (w == null) null.asInstanceOf[E] else complete(others, w, e)
        } else if (!open) throw Closed
        else {
          val w = find(others, reserved = false)
          if (w != null) complete(others, w, e)
          else {
            val me = new Waiter(e)
            mine.addLast(me)
            while (!me.done && (open || me.reserved)) changed.awaitUninterruptibly()
            if (!me.done) {
              mine.remove(me)
              throw Closed
            }
            me.item
          }
        }
      } finally lock.unlock()
    }

    private[this] def complete(waiting: ArrayDeque[Waiter[E]], w: Waiter[E], e: E): E = {
      waiting.remove(w)
      if (e != null) w.item = e
      w.done = true
      changed.signalAll()
      w.item
    }

    /** Reserves, for an alt, a waiting writer that is not yet reserved. */
    def commitIn: Boolean = reserve(writers)

    /** Reserves, for an alt, a waiting reader that is not yet reserved. */
    def commitOut: Boolean = reserve(readers)

    private[this] def reserve(waiting: ArrayDeque[Waiter[E]]): Boolean = {
      lock.lock()
      try {
        val w = if (open) find(waiting, reserved = false) else null
        if (w != null) w.reserved = true
        w != null
      } finally lock.unlock()
    }

    def isOpen: Boolean = open

    /** Closing wakes every waiting transfer. */
    def isOpen_=(value: Boolean): Unit = {
      lock.lock()
      try {
        open = value
        changed.signalAll()
      } finally lock.unlock()
    }
  }

  /** Matches the longest-waiting counterpart first. */
  final class TransferQueue[E] extends Transferer[E] {
    override protected[this] def inOrder(waiting: ArrayDeque[Waiter[E]]) = waiting.iterator
  }

  /** Matches the newest counterpart first. */
  final class TransferStack[E] extends Transferer[E] {
    override protected[this] def inOrder(waiting: ArrayDeque[Waiter[E]]) = waiting.descendingIterator
  }
}
