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
