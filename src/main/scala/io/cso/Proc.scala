package io.cso

/** An active entity, run on a thread of its own. */
trait Proc extends Runnable {
  def getName: String
}
