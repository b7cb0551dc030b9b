/*
 * Case 16 runs the Controller's update on the calling thread, not on its executor; other cases
 * throw.
 */
package callback

import controller.Controller

/** Runs one of several actions, selected by [caseId], against [target]. */
class BoundRunnable(val caseId: Int, val target: Any?) : Runnable {
  override fun run() {
    when (caseId) {
      16 -> (target as Controller).update.run()
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
