/*
 * Scala 2 blackbox macro implementations that turn alt-branch syntax into event objects for
 * timeouts, or-else branches, guarded input reads and guarded output writes. Each one takes the
 * call's prefix tree (a guard, a port or an OutPortEval) and checks its type with require. It
 * untypechecks the user's code so it can be placed inside a fresh anonymous command class, then
 * builds the matching event. Input events take the port's isOpen as their guard, while output
 * events evaluate the prefix's expression and pass it to altWrite before running the body.
 */
package io.cso.channels

object AltMacros {

  import io.cso._

  import scala.reflect.macros.blackbox.Context

  def timeoutImpl(c: Context)(cmd: c.Expr[Unit]): c.Expr[Alt.TimeoutEvent] = {
    import c.universe._

    // The macro is invoked on a TimeoutGuard, which is checked below
    val guard = c.prefix.asInstanceOf[c.Expr[Alt.TimeoutGuard]]
    val prefixType = guard.tree.tpe
    // The cast above checks nothing, so this require is what rejects a wrong prefix; a failure
    // aborts macro expansion.
    require(prefixType <:< typeOf[Alt.TimeoutGuard], s"prefixType is not a ${typeOf[Alt.TimeoutGuard]}.")
    // Untypechecked, so the command's body can be spliced into the new class below.
    val body = c.Expr[Unit](c.untypecheck(cmd.tree))
    // The guard's timeMS and the command are handed to TimeoutEvent, with cmd's body becoming the
    // apply method of a PausableFunction0Unit.
    reify {
      new Alt.TimeoutEvent(guard.splice.timeMS, new PausableFunction0Unit { override def apply : Unit = body.splice })
    }
  }

  /**
   * Same shape as timeoutImpl, but the prefix is never read and no time value is passed.
   */
  def orelseImpl(c: Context)(cmd: c.Expr[Unit]): c.Expr[Alt.OrElseEvent] = {
    import c.universe._
    val body = c.Expr[Unit](c.untypecheck(cmd.tree))
    reify {
      new Alt.OrElseEvent(new PausableFunction0Unit { override def apply : Unit = body.splice })
    }
  }

  /**
   * The continuation's body is inlined rather than called, so only a literal one-parameter
   * function matches; any other tree goes to the error case.
   */
  def eqqmarkeqgeImpl[T](c: Context)(continuation: c.Expr[T => Unit]) : c.Expr[InPortForAlt.InPortEvent[T]] = {
    import c.universe._
    val port = c.prefix.asInstanceOf[c.Expr[InPortForAlt[T]]]
    val erasureType: Type = port.tree.tpe.erasure
    // The comparison is on erasures because the prefix's T is not known here.
    require(erasureType <:< typeOf[InPortForAlt[Any]], s"$erasureType not a subtype of ${typeOf[InPortForAlt[Any]]}.")

    c.untypecheck(continuation.tree) match {
      case Function(List(param), body) =>
        // Inline the function body, binding its parameter to the value read from the port
        val portRead = reify { port.splice.altRead }
        // For example `x => println(x)` becomes `{ val x = port.altRead; { println(x) } }`.
        val bodyExpr = c.Expr(q"{ val ${param.name} = $portRead; { $body }}")

        reify {
          // The third argument is isOpen as a function value, so the event's guard is the port's
          // open state.
          new InPortForAlt.InPortEvent(port.splice,
                                       new InPortForAlt.AltReadCommand {
                                         @throws[_root_.io.cso.annotation.Pausable] final override def apply() : Unit = bodyExpr.splice
                                       },
                                       port.splice.isOpen _)
        }

      case other =>
        // c.error fails compilation, so the null result is never used as an event.
        c.error(continuation.tree.pos, "Unsupported function: " + continuation)
        null
    }
  }

  /**
   * Unlike the inlining form above, the command calls `port ? cont` at run time, passing the
   * continuation as a function value.
   */
  def eqqmarkeqgegeImpl[T](c: Context)(cont: c.Expr[T => Unit]) : c.Expr[InPortForAlt.InPortEvent[T]] = {
    import c.universe._
    val port = c.prefix.asInstanceOf[c.Expr[InPortForAlt[T]]]
    val erasureType: Type = port.tree.tpe.erasure
    require(erasureType <:< typeOf[InPortForAlt[_]], s"$erasureType is not a type of ${typeOf[InPortForAlt[_]]}.")

    reify {
      new InPortForAlt.InPortEvent(port.splice,
                                   new InPortForAlt.AltReadCommand {
                                     @throws[_root_.io.cso.annotation.Pausable] final override def apply() : Unit = port.splice ? cont.splice
                                   },
                                   port.splice.isOpen _)
    }
  }

  def eqeqgeImpl[T:c.WeakTypeTag](c: Context)(continuation: c.Expr[T => Unit]) : c.Expr[OutPortForAlt.OutPortEvent[T]] = {
    import c.universe._

    // The untypechecked prefix is spliced several times below, once each for port, expr and guard.
    val prefix = c.untypecheck(c.prefix.tree)
    val erasureType: Type = c.prefix.tree.tpe.erasure
    require(erasureType <:< typeOf[OutPortForAlt.OutPortEval[_]].erasure, s"$erasureType is not a type of ${typeOf[OutPortForAlt.OutPortEval[_]]}.")

    // Only a literal one-parameter function matches here; other trees fall to the error case.
    c.untypecheck(continuation.tree) match {
      case Function(List(param), body) =>

        // For example `x => log(x)` becomes an apply that sets `x = prefix.expr.apply`, calls
        // `prefix.port.altWrite(x)`, then runs `log(x)`.
        c.Expr[OutPortForAlt.OutPortEvent[T]](q"""
          new ${weakTypeOf[OutPortForAlt.OutPortEvent[T]]}($prefix.port,
                                                           new ${typeOf[OutPortForAlt.AltWriteCommand]} {
                                                             final override def apply() {
                                                               val ${param.name} = $prefix.expr.apply
                                                               $prefix.port.altWrite(${param.name})
                                                               $body
                                                             }
                                                           },
                                                           $prefix.guard)
      """)

      case _ =>
        c.error(c.prefix.tree.pos, "Function not recognized by the OutPortEvent macro: " + c.prefix.tree)
        null
    }
  }

  /**
   * This is the block form: the written value is bound to the fixed name v instead of a lambda
   * parameter, and the block runs after altWrite.
   */
  def eqeqgeBlockImpl[T: c.WeakTypeTag](c: Context)(block: c.Tree) : c.Expr[OutPortForAlt.OutPortEvent[T]] = {
    import c.universe._

    val prefix = c.untypecheck(c.prefix.tree)
    val erasureType: Type = c.prefix.tree.tpe.erasure
    require(erasureType <:< typeOf[OutPortForAlt.OutPortEval[_]].erasure, s"$erasureType is not a type of ${typeOf[OutPortForAlt.OutPortEval[_]]}.")

    c.Expr[OutPortForAlt.OutPortEvent[T]](q"""
      new ${weakTypeOf[OutPortForAlt.OutPortEvent[T]]}($prefix.port,
                                                       new ${typeOf[OutPortForAlt.AltWriteCommand]} {
                                                         final override def apply() {
                                                           val v = $prefix.expr.apply
                                                           $prefix.port.altWrite(v)
                                                           ${c.untypecheck(block)}
                                                         }
                                                       },
                                                       $prefix.guard)
    """)
  }

}
