package io.cso.channels

import io.cso.channels.Alt._

/**
 * Each entry pairs an alt with its branch number; the same pair may be present more than once.
 */
final class AltRegistrationIndex {
  protected var regs: List[(GeneralisedAlt, Int)] = Nil

  private[this] var isClosed: Boolean = false

  /**
   * The flag is set before notifying, so any later add throws; the entries are kept and notified
   * only here.
   */
  def closeAll: Unit = {
    isClosed = true
    val it = regs.iterator
    while (it.hasNext) {
      val (alt, branch) = it.next()
      alt.chanClosed(branch)
    }
  }

  def add(a: GeneralisedAlt, branch: Int): Unit = {
    if (isClosed)
      throw new IllegalStateException()
    regs ::= (a, branch)
  }

  /**
   * Removes every equal entry, not just the first.
   */
  def remove(a: GeneralisedAlt, branch: Int): Unit =
    regs = regs.filterNot( _ == (a, branch))

  /**
   *  Check registered alts.
    *
    * @return -1 = success; 0 = failure with maybe successful alts; 1 = failure with no successful alts; 2 = closed
   */
  def checkRegistered(releasingRegistered: Boolean): Short = {
    // A closed index returns 2 without committing or pruning any alt.
    if (isClosed)
      return 2
    var maybeFlag = false
    val it = regs.iterator
    while (it.hasNext) {
      val (alt, i) = it.next()
      val resp = alt.commit(i, releasingRegistered)
      if (resp == YES) {
        // cleanup possibly remaining registrations:
        regs = regs.filterNot( _ == (alt, i))
        return -1
      } else if (resp == MAYBE)
        maybeFlag = true
      else {
        assert (resp == NO)
        // When releasing, refusing alts keep their registration; otherwise they are dropped.
        if (! releasingRegistered)
          regs = regs.filterNot( _ == (alt, i))
      }
    }
    if (maybeFlag) 0 else 1
  }
}

/**
 * Keeps the alts registered with a channel: one index for alts waiting to read, one for alts
 * waiting to write, each used under its own lock.
 */
trait AltRegister[T] { this: InPortForAlt[T] with OutPortForAlt[T] =>

  private[this] final val readers = new AltRegistrationIndex

  private[this] final val writers = new AltRegistrationIndex

  /**
   * Registers branch `n` of `a`, then looks again whether the channel is ready: if so, the item,
   * slot or counterpart is reserved for the alt and the registration removed.
   */
  private[cso] final def register(a: GeneralisedAlt, isIn: Boolean, n: Int): BranchStatus = {
    val regs = if (isIn) readers else writers
    regs.synchronized {
      val added = try { regs.add(a, n); true } catch { case _: IllegalStateException => false }
      if (!added) CLOSED
      else if (if (isIn) commitIn else commitOut) {
        regs.remove(a, n)
        YES
      } else NO
    }
  }

  private[cso] final def deregisterIn(a: GeneralisedAlt, n: Int): Unit =
    readers.synchronized { readers.remove(a, n) }

  private[cso] final def deregisterOut(a: GeneralisedAlt, n: Int): Unit =
    writers.synchronized { writers.remove(a, n) }

  /** A read (`isIn`) lets the registered writers look again; a write, the registered readers. */
  private[cso] final def releaseRegistered(isIn: Boolean): Unit = {
    val regs = if (isIn) writers else readers
    regs.synchronized { regs.checkRegistered(true) }
  }

  private[cso] final def altCloseHook(): Unit = {
    readers.synchronized { readers.closeAll }
    writers.synchronized { writers.closeAll }
  }
}
