/*
 * Marker trait for unchecked exceptions, since it extends RuntimeException.
 */
package io.cso.runtime

trait StopException extends RuntimeException
