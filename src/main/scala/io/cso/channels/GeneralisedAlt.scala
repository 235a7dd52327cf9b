package io.cso.channels

import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.locks.LockSupport

import io.cso.channels.Alt._
import io.cso.runtime.Abort

/**
 * One run of an alt over `events`, on the thread that makes it. The ports it registers with call
 * `commit` and `chanClosed` from other threads.
 */
final class GeneralisedAlt private[channels] (events: Seq[Event]) extends BackOff {

  private[this] val waiter = Thread.currentThread

  @volatile private[this] var finished = false

  /** 1 for each branch whose channel was closed while registered. */
  private[this] val closed = new AtomicIntegerArray(events.length)

  /** The branches registered with their ports, in order. */
  private[this] var registered: List[Int] = Nil

  /** A port has become ready for branch `n`: the alt looks again while it has not finished. */
  private[cso] def commit(n: Int, releasingRegistered: Boolean): BranchStatus =
    if (finished) NO
    else {
      LockSupport.unpark(waiter)
      MAYBE
    }

  private[cso] def chanClosed(n: Int): Unit = {
    closed.set(n, 1)
    LockSupport.unpark(waiter)
  }

  private[this] def finish(): Unit = {
    finished = true
    registered.foreach(n => events(n).deregister(this, n))
  }

  private[channels] def run(): Unit = {
    val start = System.currentTimeMillis
    val timeout = events.collectFirst { case t: TimeoutEvent => t }
    val orElse = events.collectFirst { case o: OrElseEvent => o }
    val ports = events.indices.filter(n => !events(n).isInstanceOf[AltEvent] && events(n).guard())

    var chosen: Option[Event] = None
    val it = ports.iterator
    while (chosen.isEmpty && it.hasNext) {
      val n = it.next()
      events(n).register(this, n) match {
        case YES => chosen = Some(events(n))
        case NO => registered :+= n
        case _ => // closed: this branch is out
      }
    }

    while (chosen.isEmpty) {
      val open = registered.filter(closed.get(_) == 0)
      if (orElse.isDefined) chosen = orElse
      else if (timeout.exists(System.currentTimeMillis - start >= _.timeMS)) chosen = timeout
      else if (open.isEmpty && timeout.isEmpty) {
        finish()
        throw Abort()
      } else {
        backOff
        chosen = open.find(events(_).commit).map(events)
      }
    }
    finish()
    chosen.get.cmd()
  }
}
