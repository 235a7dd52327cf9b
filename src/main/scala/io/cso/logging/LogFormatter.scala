/*
 * Formats java.util.logging records as a timestamp and logger-name line, then a level-and-message
 * line, then any thrown exception's stack trace.
 */
package io.cso.logging

import java.util.logging._
import java.io.{PrintWriter, StringWriter}

class LogFormatter extends Formatter {

  private[this] val date = new java.util.Date

  /**
   * Synchronized because the one reused date is reset for each record, so concurrent calls would
   * otherwise print each other's times.
   */
  override def format(record: LogRecord): String = synchronized {
    val sb = new StringBuilder()
    date.setTime(record.getMillis)

    sb.append(f"${date}%tb ${date}%td, ${date}%tY ${date}%tl:${date}%tM:${date}%tS ${date}%Tp")
    sb.append(" ")
    sb.append(record.getLoggerName)
    sb.append(System.lineSeparator)

    sb.append(record.getLevel.getLocalizedName)
    sb.append(": ")
    sb.append(formatMessage(record))
    sb.append(System.lineSeparator)

    if (record.getThrown != null) {
      val sw = new StringWriter
      val pw = new PrintWriter(sw)
      record.getThrown.printStackTrace(pw)
      pw.close()
      sb.append(sw.toString)
    }
    sb.result
  }
}
