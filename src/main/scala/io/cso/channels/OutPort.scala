/*
 * Declares the contravariant write end of a channel, with pausable writes and closing.
 */
package io.cso.channels

import io.cso.annotation.Pausable

trait OutPort[-T] {

  @throws[Pausable]
  def !(value: T): Unit

  @throws[Pausable]
  def close: Unit
  
  @throws[Pausable]
  def write(value: T): Unit
  
  def isOpenForWrite(): Boolean
}
