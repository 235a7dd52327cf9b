package io.cso

import io.cso.channels.Alt._
import io.cso.channels.{Alt, Channel}

/**
 * Sends a few values over a synchronous and a buffered channel from a second thread, and reads
 * them with `?` and with `Alt`.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val numbers = Channel.synchronous[Int]()
    val words = Channel.buffered[String](2)
    val writer = new Thread(new Runnable {
      def run(): Unit = {
        for (i <- 1 to 3) numbers ! i
        words ! "hello"
      }
    })
    writer.start()
    for (_ <- 1 to 3) println("? got " + numbers.?())
    Alt(words =?=> { w => println("Alt got " + w) },
        TimeoutGuard(1000) ==> { println("Alt timed out") })
    writer.join()
  }
}
