/*
 * A one-shot result: complete sets the value or error once, and each listener runs exactly once on
 * its own executor, whether added before or after completion.
 */
package tasks

import java.util.concurrent.Executor

/** A result that completes once, with a value or an error, and then tells its listeners. */
class TaskResult<T> {
  private val listeners = ArrayList<Pair<Executor, CompletionListener>>()
  var isComplete = false
    private set
  var result: T? = null
    private set
  var error: Exception? = null
    private set

  /**
   * A null result with no error still counts as success.
   */
  val isSuccessful: Boolean
    get() = isComplete && error == null

  fun addCompletionListener(executor: Executor, listener: CompletionListener): TaskResult<T> {
    synchronized(this) {
      if (!isComplete) {
        listeners.add(Pair(executor, listener))
        return this
      }
    }
    // Dispatched outside the lock, so a listener never runs while this task's lock is held.
    executor.execute { listener.onComplete(this) }
    return this
  }

  fun complete(value: T?, failure: Exception?) {
    val waiting: List<Pair<Executor, CompletionListener>>
    synchronized(this) {
      // A second complete throws IllegalStateException, so only the first outcome counts.
      check(!isComplete) { "Task is already complete" }
      result = value
      error = failure
      isComplete = true
      waiting = ArrayList(listeners)
      listeners.clear()
    }
    for ((executor, listener) in waiting) executor.execute { listener.onComplete(this) }
  }
}

/** Told once a [TaskResult] completes. */
fun interface CompletionListener {
  fun onComplete(task: TaskResult<*>)
}
