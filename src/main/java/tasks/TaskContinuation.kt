/*
 * Contract that turns a prior result into a next pending task.
 */
package tasks

interface TaskContinuation {
  fun processSettings(result: Any?): PendingTask
}
