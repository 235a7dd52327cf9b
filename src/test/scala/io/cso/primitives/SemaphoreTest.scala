/*
 * Tests Semaphore: acquiring with a wait for releases, timed and untimed tryAcquire, how fair and
 * nonfair modes treat a thread already queued, draining, and refusal of negative counts.
 */
package io.cso.primitives

import java.util.concurrent.TimeUnit.MILLISECONDS

import io.cso.Forked
import org.junit.Assert._
import org.junit.Test

class SemaphoreTest {

  @Test(timeout = 10000)
  def acquireWaitsForARelease(): Unit = {
    val s = new Semaphore(0)
    val acquirer = Forked(s.acquire(2))
    acquirer.awaitBlocked()
    // Two single releases supply the two permits the blocked acquirer asked for; it takes both, so
    // no permit remains for tryAcquire.
    s.release
    s.release
    acquirer.join()
    assertFalse(s.tryAcquire)
  }

  @Test
  def tryAcquireFailsWhenTooFewPermitsRemain(): Unit = {
    val s = new Semaphore(2)
    // Asking for 3 of 2 permits fails and takes none, so the next call can still take both.
    assertFalse(s.tryAcquire(3))
    assertTrue(s.tryAcquire(2))
    val start = System.nanoTime
    // With no permits left, the timed attempt waits its full 20 ms (20,000,000 ns) before failing.
    assertFalse(s.tryAcquire(1, 20, MILLISECONDS))
    assertTrue(System.nanoTime - start >= 20000000L)
    s.release(1)
    assertTrue(s.tryAcquireNanos(1000000L))
  }

  @Test(timeout = 10000)
  def onlyANonfairSemaphoreTakesAPermitAheadOfAQueuedThread(): Unit =
    for (fair <- List(true, false)) {
      val s = new Semaphore(1, fair)
      val queued = Forked(s.acquire(2))
      queued.awaitBlocked()
      // A thread is queued for 2 permits while 1 is free. The fair semaphore refuses the free
      // permit because a thread is queued, and the nonfair one grants it. Releasing 2 then lets
      // the queued thread take its 2 in either case.
      assertEquals(!fair, s.tryAcquire(10, MILLISECONDS))
      s.release(2)
      queued.join()
    }

  @Test
  def drainPermitsTakesAllThatRemain(): Unit = {
    val s = new Semaphore(3)
    s.acquire
    // Three permits less the one acquired leaves 2 to drain, and a second drain finds 0.
    assertEquals(2, s.drainPermits)
    assertEquals(0, s.drainPermits)
    assertTrue(s.toString.endsWith("[Permits = 0]"))
  }

  @Test
  def negativePermitsAreRefused(): Unit = {
    val s = new Semaphore(1)
    for (call <- List(() => s.acquire(-1), () => s.tryAcquire(-1), () => s.release(-1)))
      assertTrue(scala.util.Try(call()).failed.get.isInstanceOf[IllegalArgumentException])
  }
}
