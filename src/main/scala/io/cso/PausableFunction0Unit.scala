package io.cso

import io.cso.annotation.Pausable

/**
 * A command that may block, such as the branch of an alt.
 */
abstract class PausableFunction0Unit {
  @throws[Pausable]
  def apply(): Unit
}
