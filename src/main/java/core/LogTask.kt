/*
 * Case 1 appends an (elapsedMs, message) pair to the recorder's log; any other case throws
 * IllegalArgumentException.
 */
package core

/** Runs one of several log writes, selected by [caseId]. */
class LogTask(val recorder: BreadcrumbRecorder, val elapsedMs: Long, val message: String, val caseId: Int) : Runnable {
  override fun run() {
    when (caseId) {
      1 -> recorder.log.add(elapsedMs to message)
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
