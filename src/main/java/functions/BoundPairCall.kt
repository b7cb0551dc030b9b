/*
 * Dispatches on caseId: as a Callable, case 4 runs garbage collection and returns its GcResults;
 * as a CompletionListener, case 2 finishes a transaction from its update's outcome.
 */
package functions

import local.GarbageCollector
import tasks.CompletionListener
import tasks.TaskResult
import transaction.TransactionAttempt
import transaction.TransactionRunner
import java.util.concurrent.Callable

/**
 * Runs one of several calls, selected by [caseId], against [first] and [second]: as a [Callable],
 * or as the listener of a completed [TaskResult].
 */
class BoundPairCall(val caseId: Int, val first: Any?, val second: Any?) : Callable<Any?>, CompletionListener {

  override fun call(): Any? {
    return when (caseId) {
      4 -> (first as GarbageCollector).collect()
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }

  override fun onComplete(task: TaskResult<*>) {
    when (caseId) {
      2 -> {
        // The attempt's writes are applied only when the update function succeeded.
        val runner = first as TransactionRunner
        if (task.isSuccessful) {
          (second as TransactionAttempt).commit()
          runner.result.setResult(task.result)
        } else {
          // onComplete runs only after completion, so a task that is not successful always holds
          // an error here.
          runner.result.setError(task.error!!)
        }
      }
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
