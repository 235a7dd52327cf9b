/*
 * Checks that LogFormatter starts with the record's date, puts the logger name before a line
 * break, writes the level and the message with its parameters filled in, and appends the thrown
 * exception's stack trace.
 */
package io.cso.logging

import java.util.logging.{Level, LogRecord}

import org.junit.Assert._
import org.junit.Test

class LogFormatterTest {

  @Test
  def formatsARecordWithItsStackTrace(): Unit = {
    val record = new LogRecord(Level.WARNING, "disk {0} full")
    record.setParameters(Array[AnyRef]("sda"))
    record.setLoggerName("io.cso.test")
    record.setMillis(0L)
    record.setThrown(new IllegalStateException("boom"))
    val text = new LogFormatter().format(record)
    val epoch = new java.util.Date(0L)
    // The record's time is 0, so the expected date is the epoch in the local time zone, as month,
    // day and year.
    val date = f"$epoch%tb $epoch%td, $epoch%tY"
    assertTrue(text, text.startsWith(date))
    // The parameter "sda" replaces {0} in the message.
    assertTrue(text, text.contains(" io.cso.test" + System.lineSeparator + "WARNING: disk sda full"))
    assertTrue(text, text.contains("java.lang.IllegalStateException: boom"))
    assertTrue(text, text.contains("at io.cso.logging.LogFormatterTest.formatsARecordWithItsStackTrace"))
  }
}
