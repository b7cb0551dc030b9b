/*
 * Builds tasks that are already complete, so listeners added later run at once.
 */
package taskutil

import tasks.PendingTask

object TaskFactory {
  /** A task already complete with [value]. */
  @JvmStatic
  fun forResult(value: Any?): PendingTask = PendingTask().apply { complete(value, null) }
}
