/*
 * Tests Alt's input and output branches over buffered and synchronous channels, its guards, its
 * timeout and orelse branches, its abort on closed channels, and alt reads mixed with plain reads.
 * Each test runs the other side of the channel on a second thread through Forked. It then either
 * waits until that thread blocks or has that thread sleep briefly, which sets whether the alt
 * finds a port ready or must wait for one.
 */
package io.cso.channels

import io.cso.Forked
import io.cso.channels.Alt._
import io.cso.channels.InPortForAlt.GuardedInPortEvent
import io.cso.runtime.Abort
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class AltTest {

  @Test(timeout = 10000)
  def inputBranchReadsFromABufferedChannelWrittenLater(): Unit = {
    val c = Channel.buffered[Int](1)
    var got = 0
    // The writer sleeps 20 ms so the alt is already running before the value arrives, and must be
    // woken for it.
    val writer = Forked { Thread.sleep(20); c ! 7 }
    Alt(c =?=> { x => got = x })
    writer.join()
    assertEquals(7, got)
  }

  @Test(timeout = 10000)
  def inputBranchTakesAWaitingSynchronousWriter(): Unit = {
    val c = Channel.synchronous[Int]()
    var got = 0
    val writer = Forked(c ! 7)
    // Waiting until the writer blocks means the alt meets a synchronous writer that is already
    // waiting.
    writer.awaitBlocked()
    Alt(c =?=>> { x => got = x })
    writer.join()
    assertEquals(7, got)
  }

  @Test(timeout = 10000)
  def outputBranchesReachAWaitingReader(): Unit =
    for (c <- List[DualAltChannel[Int]](Channel.buffered[Int](1), Channel.synchronous[Int]())) {
      val reader = Forked(List(c.?(), c.?()))
      reader.awaitBlocked()
      var sent = List[Int]()
      // The continuation after ==> gets the value sent, so sent becomes List(1). The second alt
      // ignores its value and prepends 0, giving List(0, 1).
      Alt(c =!=> { val one = 1; one } ==> { x => sent ::= x })
      Alt(c =!=> { 2 } ==> { val zero = 0; List(zero).foreach(z => sent ::= z) })
      assertEquals(List(1, 2), reader.join())
      assertEquals(List(0, 1), sent)
    }

  @Test(timeout = 10000)
  def aFalseGuardSkipsItsBranch(): Unit = {
    val skipped = Channel.buffered[Int](1)
    val taken = Channel.buffered[Int](1)
    skipped ! 1
    var got = 0
    val writer = Forked { Thread.sleep(20); taken ! 2 }
    // The first port already holds 1 but its guard is false, so only the second branch can run;
    // the test expects 2 and finds 1 still unread.
    Alt(GuardedInPortEvent(skipped, () => false) =?=> { x => got = x },
        GuardedInPortEvent(taken, () => true) =?=>> { x => got = x })
    writer.join()
    assertEquals(2, got)
    assertEquals(1, skipped.?())
  }

  @Test(timeout = 10000)
  def timeoutAndOrElseRunWhenNothingIsReady(): Unit = {
    val c = Channel.synchronous[Int]()
    var ran = List[String]()
    val start = System.currentTimeMillis
    val guard = TimeoutGuard(30)
    // Nothing writes to c, so the alt runs the timeout branch once at least 30 ms have passed
    // since it started.
    Alt(c =?=> { _ => ran ::= "read" }, guard ==> { val y = 1; List(y).foreach(_ => ran ::= "timeout") })
    assertTrue(System.currentTimeMillis - start >= 30)
    // The orelse branch runs at once; ran is built by prepending, so List("orelse", "timeout")
    // records timeout first.
    Alt(c =?=> { _ => ran ::= "read" }, OrElseGuard ==> { val y = 1; List(y).foreach(_ => ran ::= "orelse") })
    assertEquals(List("orelse", "timeout"), ran)
  }

  @Test(timeout = 10000)
  def closedChannelsAbortTheAlt(): Unit = {
    val closed = Channel.buffered[Int](1)
    closed.close
    val c = Channel.synchronous[Int]()
    // Both branches are on a closed channel and there is no timeout or orelse branch, which is the
    // case in which the alt throws Abort.
    assertEquals(Abort(), Try(Alt(closed =?=> { _ => }, closed =!=> { 1 })).failed.get.asInstanceOf[AnyRef])
    val closer = Forked { Thread.sleep(20); c.close }
    // The alt is already waiting on c when the closer shuts it, and is then expected to abort as
    // well.
    assertEquals(Abort(), Try(Alt(closed =?=> { _ => }, c =?=> { _ => })).failed.get.asInstanceOf[AnyRef])
    closer.join()
  }

  @Test(timeout = 10000)
  def altReadsInterleavedWithRegularOnesKeepTheCounts(): Unit = {
    val c = Channel.buffered[Int](2)
    val writer = Forked { for (i <- 1 to 40) c ! i }
    var got = List[Int]()
    val guarded = GuardedInPortEvent(c, () => true)
    val reads = List[(Int => Unit) => Event](c =?=> _, c =?=>> _, guarded =?=> _, guarded =?=>> _)
    // Twenty rounds of one alt read (cycling through the four forms by i % 4) and one plain read
    // take all 40 values. The reversed list must be exactly 1 to 40, with nothing lost or read
    // twice.
    for (i <- 0 until 20) {
      Alt(reads(i % 4)(x => got ::= x))
      got ::= c.?()
    }
    writer.join()
    assertEquals((1 to 40).toList, got.reverse)
    c ! 41
    c ! 42
    // A port that is ready when the alt registers it is chosen before orelse is considered, so the
    // buffered 41 is taken and fail() never runs.
    Alt(c =?=> { x => got ::= x }, OrElseGuard ==> { fail() })
    assertEquals(41, got.head)
  }
}
