package io.cso

import java.util.concurrent.{Callable, ExecutionException, FutureTask, TimeUnit}

/** Runs `body` on a thread of its own. */
final class Forked[A](body: => A) {
  private[this] val task = new FutureTask[A](new Callable[A] { def call(): A = body })
  val thread = new Thread(task)
  thread.start()

  /** The body's result, or what it threw. */
  def join(): A =
    try task.get(10, TimeUnit.SECONDS) catch { case e: ExecutionException => throw e.getCause }

  /** Waits until the thread blocks. */
  def awaitBlocked(): Unit =
    while (thread.getState != Thread.State.WAITING && thread.getState != Thread.State.TIMED_WAITING)
      Thread.sleep(1)
}

object Forked {
  def apply[A](body: => A): Forked[A] = new Forked(body)
}
