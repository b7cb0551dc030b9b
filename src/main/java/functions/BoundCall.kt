/*
 * Case 15 indexes missing documents and returns their count; case 27 calls the job's work directly
 * on this thread, bypassing its taskExecutor.
 */
package functions

import background.BackgroundJob
import local.IndexBackfiller
import java.util.concurrent.Callable

/** Runs one of several calls, selected by [caseId], against [target], and returns its value. */
class BoundCall(val caseId: Int, val target: Any?) : Callable<Any?> {

  override fun call(): Any? {
    return when (caseId) {
      15 -> (target as IndexBackfiller).indexManager.indexMissing()
      27 -> (target as BackgroundJob).work.call()
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
