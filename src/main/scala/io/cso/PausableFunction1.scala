package io.cso

import io.cso.annotation.Pausable
import io.cso.fiber.Fiber

/**
 * Specialization avoids boxing primitive inputs and outputs; variance matches Function1.
 */
abstract class PausableFunction1[@specialized(Int, Long, Float, Double) -I, @specialized(Unit, Boolean, Int, Float, Long, Double) +O] {
  @throws[Pausable]
  def apply(v1: I): O
  // Body is supplied by bytecode instrumentation; reaching this means the class was not transformed
  def apply(in: I, f: Fiber): O = throw new Error("Bytecode not transformed")
}
