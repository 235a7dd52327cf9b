/*
 * Randomised exponential back-off: each call parks the thread for a random time whose bound
 * doubles up to a cap, until reset.
 */
package io.cso.channels

import java.util.concurrent.locks.LockSupport

object BackOff {
  final private val random = new java.util.Random
}

trait BackOff {
  private[this] var maxDelay = 1

  protected[this] def backOff: Unit = {
    // Nanoseconds in 0 to maxDelay-1, times 16; with maxDelay 4, the delay is 0, 16, 32 or 48.
    val delay = BackOff.random.nextInt(maxDelay) << 4
    if (maxDelay < (1 << 15)) maxDelay <<= 1
    LockSupport.parkNanos(delay)
  }

  protected[this] def resetBackOff: Unit = {
    maxDelay = 1
  }
}
