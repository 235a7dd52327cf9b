/*
 * Tests the buffered channel: FIFO order between threads with the writer held while the buffer is
 * full, draining after close, refusal of capacity zero, and queries that apply a function.
 */
package io.cso.channels

import io.cso.{Forked, PausableFunction1}
import org.junit.Assert._
import org.junit.Test

class LinkedBufferedChannelTest {

  @Test(timeout = 10000)
  def fifoBetweenThreadsHoldsTheWriterWhileFull(): Unit = {
    val c = Channel.buffered[Int](2)
    val writer = Forked { for (i <- 1 to 5) c ! i }
    writer.awaitBlocked()
    // With capacity 2 the writer is stuck on its third value, so only 1 and 2 are buffered.
    assertEquals(List(1, 2), c.valuesBlocking.toList)
    assertEquals((1 to 5).toList, List.fill(5)(c.?()))
    writer.join()
  }

  @Test(timeout = 10000)
  def closeLetsReadersDrainThenRefuses(): Unit = {
    val c = Channel.buffered[Int](3)
    c ! 1
    c ! 2
    c.close
    assertFalse(c.isOpen())
    assertEquals(1, c.?())
    assertEquals(2, c.read())
    // Once the buffer is drained, both reading and writing fail with the Closed object.
    assertSame(Closed, scala.util.Try(c.?()).failed.get)
    assertSame(Closed, scala.util.Try(c ! 3).failed.get)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def capacityZeroIsRefused(): Unit = Channel.buffered[Int](0)

  @Test
  def queryAppliesFunctions(): Unit = {
    val c = Channel.buffered[Int](2)
    c ! 4
    c ! 5
    // A query applies the function to the value read: 4 * 2 = 8, then 5 + 1 = 6.
    assertEquals(8, c ? ((x: Int) => x * 2))
    assertEquals(6, c ? new PausableFunction1[Int, Int] { def apply(x: Int): Int = x + 1 })
  }
}
