package io.cso.channels

import io.cso.runtime.StopException

/** Signals when a channel has been closed. */
object Closed extends RuntimeException with StopException {
  /**
   * This skips stack capture, since one shared instance is thrown for every closed channel.
   */
  override def fillInStackTrace(): Throwable = this
}
