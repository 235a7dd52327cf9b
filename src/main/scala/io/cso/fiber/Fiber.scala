package io.cso.fiber

/**
 * The fiber a transformed pausable call runs on. Processes here run each on a thread of their own,
 * so nothing creates one.
 */
trait Fiber
