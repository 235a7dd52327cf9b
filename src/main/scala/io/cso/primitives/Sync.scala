package io.cso.primitives

import java.util.concurrent.locks.AbstractQueuedSynchronizer

import scala.annotation.tailrec

/**
 * The permits of a [[Semaphore]], held as the synchronizer's state.
 */
abstract class Sync(permits: Int) extends AbstractQueuedSynchronizer {
  setState(permits)

  final def getPermits: Int = getState

  /** Takes `acquires` permits when that many remain; answers the permits left, negative if not. */
  @tailrec
  final def nonfairTryAcquireShared(acquires: Int): Int = {
    val available = getState
    val remaining = available - acquires
    if (remaining < 0 || compareAndSetState(available, remaining)) remaining
    else nonfairTryAcquireShared(acquires)
  }

  @tailrec
  override protected final def tryReleaseShared(releases: Int): Boolean = {
    val current = getState
    if (compareAndSetState(current, current + releases)) true
    else tryReleaseShared(releases)
  }

  /** Takes every permit that remains; answers how many. */
  @tailrec
  final def drainPermits(): Int = {
    val current = getState
    if (current == 0 || compareAndSetState(current, 0)) current
    else drainPermits()
  }
}

final class NonfairSync(permits: Int) extends Sync(permits) {
  override protected def tryAcquireShared(acquires: Int): Int = nonfairTryAcquireShared(acquires)
}

/** Yields to the threads already queued. */
final class FairSync(permits: Int) extends Sync(permits) {
  override protected def tryAcquireShared(acquires: Int): Int =
    if (hasQueuedPredecessors) -1 else nonfairTryAcquireShared(acquires)
}
