/*
 * Defines Abort, a field-less RuntimeException that also mixes in StopException.
 */
package io.cso.runtime

case class Abort() extends RuntimeException with StopException
