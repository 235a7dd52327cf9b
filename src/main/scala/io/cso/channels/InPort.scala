package io.cso.channels

import io.cso.annotation.Pausable
import io.cso.{PausableFunction1, PausableFunction0Unit}

/**
 * An {@code InPort} is a read-only interface to some kind of channel.
 *
 * @tparam T the type of data communicated.
 */
trait InPort[+T] {

  /**
   * Reads data from this channel input end.
   *
   * @return the value read.
   */
  @throws[Pausable]
  def ?(): T

  /**
   * Reads data from this channel input end and applies `f` on it.
   *
   * @return the result of `f`.
   */
  @throws[Pausable]
  def ?[U](f: T => U): U

  /**
   * A pausable version of the `T => U` variant of this method.
   */
  @throws[Pausable]
  def ?[U](f: PausableFunction1[T, U]): U

  /**
   * Closes this input port.
   */
  @throws[Pausable]
  def close: Unit

  @throws[Pausable]
  def read(): T

  def isOpen(): Boolean
}

/**
 * A trait encapsulating `InPort`'s ALT-related functionality.
 *
 * @tparam T the type of data communicated.
 */
trait InPortForAlt[+T] extends InPort[T] {

  private[cso] def registerIn(a: GeneralisedAlt, n: Int): Alt.BranchStatus

  private[cso] def deregisterIn(a: GeneralisedAlt, n: Int): Unit

  private[cso] def commitIn: Boolean

  def altRead: T

  /**
   * Constructs an [[InPortForAlt.InPortEvent InPortEvent]] without a guard condition.
   */
  final def =?=>(continuation: T => Unit): InPortForAlt.InPortEvent[T] = {
    val cmd = new InPortForAlt.AltReadCommand {
      // The read runs only when the command is applied, not when the event is built, so building
      // an event takes nothing from the channel.
      override def apply(): Unit = continuation(altRead)
    }

    // A constant true guard makes this branch always eligible.
    InPortForAlt.InPortEvent(this, cmd, () => true)
  }

  /**
   * Constructs an [[InPortForAlt.InPortEvent InPortEvent]] without a guard condition.
   */
  final def =?=>>(cont: T => Unit): InPortForAlt.InPortEvent[T] = {
    val cmd = new InPortForAlt.AltReadCommand {
      override def apply(): Unit = cont(altRead)
    }

    InPortForAlt.InPortEvent(this, cmd, () => true)
  }
}

object InPortForAlt {

  /**
   * Type for commands that can be executed after performing alts on ports.
   */
  abstract class AltReadCommand extends PausableFunction0Unit

  /**
    * Represents an ALT guard that is associated with an input port.
    *
    * @param port  input port
    * @param cmd   a command to execute
    * @param guard a guard
    */
  case class InPortEvent[+T](port: InPortForAlt[T],
                             override val cmd: AltReadCommand,
                             override val guard: () => Boolean) extends Alt.Event(cmd, guard) {

    /**
     * Register, deregister and commit all delegate to the port, so the event itself holds no
     * channel state.
     */
    override def register(a: GeneralisedAlt, n: Int): Alt.BranchStatus = port.registerIn(a, n)

    override def deregister(a: GeneralisedAlt, n: Int): Unit = port.deregisterIn(a, n)

    override def commit: Boolean = port.commitIn
  }

  /**
   * This class encapsulates an input port operation guarded by a boolean condition.
   *
   * @param port  input port
   * @param guard a guard
   */
  case class GuardedInPortEvent[+T](port: InPortForAlt[T], guard: () => Boolean) {

    /**
     * Constructs an [[InPortEvent InPortEvent]] that reads a value and passes it to `cont`.
     */
    def =?=>(cont: T => Unit): InPortEvent[T] = {
      val cmd = new AltReadCommand {
        override def apply(): Unit = cont(port.altRead)
      }

      // Unlike the unguarded forms on InPortForAlt, this branch carries the caller's guard.
      InPortEvent(port, cmd, guard)
    }

    /**
     * Constructs an [[InPortEvent InPortEvent]] that reads a value and passes it to `cont`.
     */
    def =?=>>(cont: T => Unit): InPortEvent[T] = {
      val cmd = new AltReadCommand {
        override def apply(): Unit = cont(port.altRead)
      }

      InPortEvent(port, cmd, guard)
    }
  }
}
