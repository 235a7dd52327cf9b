package io.cso.annotation

/**
 * Marks an operation that may block: blocking operations declare `@throws[Pausable]`. Nothing
 * throws it.
 */
class Pausable extends Exception
