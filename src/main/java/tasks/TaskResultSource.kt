/*
 * The completing side of a task; a second call to either setter throws.
 */
package tasks

/** The side of a [TaskResult] that completes it. */
class TaskResultSource {
  @JvmField
  val task = TaskResult<Any?>()

  fun setResult(value: Any?) = task.complete(value, null)

  fun setError(error: Exception) = task.complete(null, error)
}
