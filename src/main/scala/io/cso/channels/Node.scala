package io.cso.channels

/** A node of [[LinkedBufferedChannel]]'s linked list. */
final class Node[E](var item: E) {
  var next: Node[E] = null
}
