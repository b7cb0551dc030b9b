/*
 * Case 3 sets or clears the callbacks' token, turning their pause handling on or off; case 4
 * unregisters the callbacks from the Application; other cases throw.
 */
package tasks

import android.app.Application
import android.os.IBinder
import recreate.RecreationCallbacks

/** Runs one of several actions, selected by [caseId], against [first] and [second]. */
class BoundPairRunnable(val caseId: Int, val first: Any?, val second: Any?) : Runnable {
  override fun run() {
    when (caseId) {
      3 -> (first as RecreationCallbacks).token = second as IBinder?
      4 -> (first as Application).unregisterActivityLifecycleCallbacks(second as RecreationCallbacks)
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
