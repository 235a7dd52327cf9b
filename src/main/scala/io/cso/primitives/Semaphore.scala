/*
 * Wraps a Sync chosen once from the fair flag and forwards its acquire, release and drain calls to
 * it, using one permit when no count is given. Blocking and timed acquires are marked Pausable.
 * The untimed tryAcquire forms use the nonfair try call and read a non-negative result as success.
 */
package io.cso.primitives

import io.cso.annotation.Pausable
import java.util.concurrent.TimeUnit

/**
 * A counting semaphore for fibers; the blocking acquire operations are pausable.
 */
class Semaphore(permits: Int, fair: Boolean = false) {

  /**
   * Fixed at construction, so fairness cannot change later; isFair reports the same flag that
   * picked this subclass.
   */
  private[this] final val sync: Sync =
    if (fair) new FairSync(permits) else new NonfairSync(permits)

  @throws[Pausable]
  def acquire: Unit = sync.acquireShared(1)

  @throws[Pausable]
  def acquire(permits: Int): Unit = {
    // Negative counts are rejected before reaching sync, while zero passes through unchecked.
    if (permits < 0) throw new IllegalArgumentException
    sync.acquireShared(permits)
  }

  /**
   * Uses the nonfair try path even when fair is set.
   */
  def tryAcquire: Boolean = sync.nonfairTryAcquireShared(1) >= 0

  @throws[Pausable]
  def tryAcquire(timeout: Long, unit: TimeUnit): Boolean =
    // The timeout is converted to nanoseconds first, so every timed form shares one path.
    sync.tryAcquireSharedNanos(1, unit.toNanos(timeout))

  @throws[Pausable]
  def tryAcquireNanos(nanos: Long): Boolean =
    sync.tryAcquireSharedNanos(1, nanos)

  def tryAcquire(permits: Int): Boolean = {
    if (permits < 0) throw new IllegalArgumentException
    sync.nonfairTryAcquireShared(permits) >= 0
  }

  @throws[Pausable]
  def tryAcquire(permits: Int, timeout: Long, unit: TimeUnit): Boolean = {
    if (permits < 0) throw new IllegalArgumentException
    sync.tryAcquireSharedNanos(permits, unit.toNanos(timeout))
  }

  @throws[Pausable]
  def tryAcquireNanos(permits: Int, nanos: Long): Boolean = {
    if (permits < 0) throw new IllegalArgumentException
    sync.tryAcquireSharedNanos(permits, nanos)
  }

  def release: Unit = sync.releaseShared(1)

  def release(permits: Int): Unit = {
    if (permits < 0) throw new IllegalArgumentException
    sync.releaseShared(permits)
  }

  def drainPermits: Int = sync.drainPermits()

  def isFair: Boolean = fair

  /**
   * Reads the current count from sync and appends it to the default text, such as "[Permits = 3]".
   */
  override def toString(): String = super.toString + "[Permits = " + sync.getPermits + "]"

}
