package io.cso.locks

import java.util.concurrent.locks.{Condition, ReentrantLock}

/**
 * A lock for tasks. Each task runs on a thread of its own, so this is a `ReentrantLock` whose task
 * conditions are its conditions.
 */
class ReentrantTaskLock extends ReentrantLock {
  def newTaskCondition: Condition = newCondition()
}
