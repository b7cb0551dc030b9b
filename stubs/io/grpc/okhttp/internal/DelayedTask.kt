// Replacement for an outside class: the delayed task that WorkQueue.enqueueAfterDelay schedules.
package io.grpc.okhttp.internal

import com.google.firebase.firestore.util.AsyncQueue.TimerId
import support.WorkQueue
import java.util.concurrent.ScheduledFuture

class DelayedTask(@JvmField val queue: WorkQueue, @JvmField val timerId: TimerId, @JvmField val delayMs: Long, @JvmField val task: Runnable) {
  /** The pending run on the queue; null once it has run or was cancelled. */
  @JvmField
  var future: ScheduledFuture<*>? = null

  /** Marks the task as taken off the queue. */
  fun markDone() {
    // This only clears future, while Firestore's DelayedTask also removes itself from its queue.
    future = null
  }
}
