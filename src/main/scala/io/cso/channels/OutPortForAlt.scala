/*
 * Lets an output port join an alternation: `=!=>` pairs the port with a lazily evaluated value and
 * a guard, and `==>` or the implicit conversion turns that pair into an event. The event sends
 * register, deregister and commit calls to the port's own hooks. Without a continuation, the
 * event's command evaluates the expression and passes the result to altWrite.
 */
package io.cso.channels

import io.cso.PausableFunction0Unit
import io.cso.channels.Alt._

import scala.language.experimental.macros

trait OutPortForAlt[-T] extends OutPort[T] {
  import OutPortForAlt._
  
  final def =!=>[U <: T](expr: => U): OutPortEval[U] = {
    // The expression is wrapped unevaluated, so it runs only when the command fires, not when the
    // branch is built.
    OutPortEval[U](this, () => expr, () => isOpenForWrite())
  }

  private[cso] def registerOut(a: GeneralisedAlt, n: Int): BranchStatus

  private[cso] def deregisterOut(a: GeneralisedAlt, n: Int): Unit

  private[cso] def commitOut: Boolean
  
  def altWrite(e: T): Unit
}

object OutPortForAlt {

  abstract class AltWriteCommand extends PausableFunction0Unit
  
  case class OutPortEvent[-T](port: OutPortForAlt[T], override val cmd: AltWriteCommand, override val guard: () => Boolean) extends Event(cmd, guard) {
    override def register(a: GeneralisedAlt, n: Int): BranchStatus = port.registerOut(a, n)
    override def deregister(a: GeneralisedAlt, n: Int): Unit = port.deregisterOut(a, n)
    override def commit: Boolean = port.commitOut
  }

  case class OutPortEval[T](port: OutPortForAlt[T], expr: () => T, guard: () => Boolean) {
    /** Writes the evaluated value, then passes it to `continuation`. */
    def ==>(continuation: T => Unit): OutPortEvent[T] = macro AltMacros.eqeqgeImpl[T]

    /** Writes the evaluated value, then runs `block`. */
    def ==>(block: Unit): OutPortEvent[T] = macro AltMacros.eqeqgeBlockImpl[T]
  }
  
  // An evaluation with no continuation just writes the evaluated value to the port
  implicit def NoContinuationEval[T](eval: OutPortEval[T]): OutPortEvent[T] = {
    val OutPortEval(port, expr, guard) = eval
    OutPortEvent[T](port, new AltWriteCommand {
      def apply(): Unit = {
        val e = expr()
        port.altWrite(e)
      }
    }, guard)
  }

  case class GuardedOutPortEvent[-T](port: OutPortForAlt[T], guard: () => Boolean) {
    /**
     * The caller's guard is checked first, so isOpenForWrite is not called when that guard is
     * false.
     */
    def =!=>[U <: T](expr: () => U): OutPortEval[U] = OutPortEval[U](port, expr, () => guard() && port.isOpenForWrite())

  }

}
