/*
 * DrawnExecutor holds one runnable; HostActivity keeps pending work for runPending to drain.
 */
package host

import android.app.Activity

class DrawnExecutor(var currentRunnable: Runnable? = null)

class HostActivity : Activity() {
  val pending = ArrayList<Runnable>()

  companion object {
    /** Runs and clears the activity's pending work; null does nothing. */
    @JvmStatic
    fun runPending(activity: HostActivity?) {
      if (activity == null) return
      // Work queued while these run stays pending for the next call.
      val work = activity.pending.toList()
      activity.pending.clear()
      work.forEach { it.run() }
    }
  }
}
