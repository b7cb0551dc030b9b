/*
 * Chains each callable onto the previous task's completion, so B starts after A ends even if A
 * threw; an Exception from a callable completes its own task with that error.
 */
package serial

import tasks.TaskResult
import taskutil.TaskFactory
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/** Runs the callables on [executor] one after another, in the order given. */
class SerialTaskExecutor(val executor: Executor) {
  private var tail: TaskResult<*> = TaskFactory.forResult(null)

  @Synchronized
  fun <T> executeTask(callable: Callable<T>): TaskResult<T> {
    val next = TaskResult<T>()
    tail.addCompletionListener(executor) {
      try {
        next.complete(callable.call(), null)
      } catch (e: Exception) {
        next.complete(null, e)
      }
    }
    tail = next
    return next
  }
}
