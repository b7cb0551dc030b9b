// Replacement for an outside class: the delayed task that WorkQueue.enqueueAfterDelay schedules.
package io.grpc.okhttp.internal

import com.google.firebase.firestore.util.AsyncQueue.TimerId
import support.WorkQueue
import java.util.concurrent.ScheduledFuture

class e_2(@JvmField val n: WorkQueue, @JvmField val timerId: TimerId, @JvmField val delayMs: Long, @JvmField val l_3: Runnable) {
  /** The pending run on the queue; null once it has run or was cancelled. */
  @JvmField
  var m: ScheduledFuture<*>? = null

  /** Marks the task as taken off the queue. */
  fun r() {
    m = null
  }
}
