package io.cso.channels

import io.cso.PausableFunction0Unit

import scala.language.experimental.macros

object Alt {

  /** What a port answers when an alt registers or commits a branch. */
  sealed abstract class BranchStatus
  case object YES extends BranchStatus
  case object NO extends BranchStatus
  case object MAYBE extends BranchStatus
  case object CLOSED extends BranchStatus

  /**
   * A branch of an alt: `cmd` runs when the branch is chosen; `guard` is evaluated once per alt,
   * and a false guard leaves the branch out.
   */
  abstract class Event(val cmd: PausableFunction0Unit, val guard: () => Boolean) {
    def register(a: GeneralisedAlt, n: Int): BranchStatus

    def deregister(a: GeneralisedAlt, n: Int): Unit

    def commit: Boolean
  }

  /** A branch of the alt itself rather than of a port: it never registers nor commits. */
  sealed abstract class AltEvent(cmd: PausableFunction0Unit) extends Event(cmd, () => true) {
    override def register(a: GeneralisedAlt, n: Int): BranchStatus = NO

    override def deregister(a: GeneralisedAlt, n: Int): Unit = ()

    override def commit: Boolean = false
  }

  /** Runs `cmd` when no other branch was chosen within `timeMS` milliseconds of the alt's start. */
  final class TimeoutEvent(val timeMS: Long, cmd: PausableFunction0Unit) extends AltEvent(cmd)

  /** Runs `cmd` at once when no other branch is ready. */
  final class OrElseEvent(cmd: PausableFunction0Unit) extends AltEvent(cmd)

  case class TimeoutGuard(timeMS: Long) {
    def ==>(cmd: Unit): TimeoutEvent = macro AltMacros.timeoutImpl
  }

  object OrElseGuard {
    def ==>(cmd: Unit): OrElseEvent = macro AltMacros.orelseImpl
  }

  /**
   * Performs exactly one enabled branch of `events`, then returns.
   *
   * @throws io.cso.runtime.Abort when every port branch is closed or disabled and there is neither
   *                              a timeout nor an orelse branch.
   */
  def apply(events: Event*): Unit = new GeneralisedAlt(events).run()
}
