package io.cso.fiber

import io.cso.Proc

object ProcessManager {

  /** Runs `p` on a thread of its own, named after it. Warning: blocks the caller until `p` ends. */
  def startBlockThread(p: Proc): Unit = {
    val thread = new Thread(p, p.getName)
    thread.start()
    thread.join()
  }
}
