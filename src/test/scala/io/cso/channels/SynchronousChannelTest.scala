/*
 * Tests the synchronous channel in fair and unfair modes: the order of values, which waiting
 * writer is matched first, a close releasing a waiting writer, refusal of null, and queries.
 */
package io.cso.channels

import io.cso.{Forked, PausableFunction1}
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class SynchronousChannelTest {

  @Test(timeout = 10000)
  def passesValuesInOrderWhetherFairOrNot(): Unit =
    for (fair <- List(true, false)) {
      val c = Channel.synchronous[Int](fair)
      val writer = Forked { for (i <- 1 to 5) c ! i }
      assertEquals((1 to 5).toList, List.fill(5)(c.?()))
      writer.join()
    }

  @Test(timeout = 10000)
  def fairTakesTheOldestWriterAndUnfairTheNewest(): Unit =
    // Two writers are waiting before any read. The fair channel should hand over the oldest one's
    // value (1) and the unfair channel the newest one's (2), and 3 - first is then the other
    // writer's value.
    for ((fair, first) <- List((true, 1), (false, 2))) {
      val c = Channel.synchronous[Int](fair)
      val one = Forked(c ! 1)
      one.awaitBlocked()
      val two = Forked(c ! 2)
      two.awaitBlocked()
      assertEquals(first, c.?())
      assertEquals(3 - first, c.?())
      one.join()
      two.join()
    }

  @Test(timeout = 10000)
  def closeReleasesAWaitingWriterWithClosed(): Unit = {
    val c = Channel.synchronous[Int]()
    val writer = Forked(c ! 1)
    writer.awaitBlocked()
    c.close
    // Closing wakes the blocked writer. join rethrows the body's own exception, so Closed reaches
    // the assertion, and a later read fails the same way.
    assertSame(Closed, Try(writer.join()).failed.get)
    assertSame(Closed, Try(c.?()).failed.get)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def writingNullIsRefused(): Unit = Channel.synchronous[String]() ! null

  @Test(timeout = 10000)
  def queryAppliesFunctions(): Unit = {
    val c = Channel.synchronous[Int]()
    val writer = Forked { c ! 4; c ! 5 }
    // The writer's 4 and 5 each meet one query, giving 8 and then 6.
    assertEquals(8, c ? ((x: Int) => x * 2))
    assertEquals(6, c ? new PausableFunction1[Int, Int] { def apply(x: Int): Int = x + 1 })
    writer.join()
  }
}
