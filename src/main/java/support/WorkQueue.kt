/*
 * Runs its work on one thread named WorkQueue, one task at a time; enqueueAfterDelay wraps a
 * runnable in a DelayedTask that holds the scheduled future, and assertOnQueueThread checks
 * callers.
 */
package support

import app.firestore.dispatch.DispatchRunnable
import com.google.firebase.firestore.util.AsyncQueue.TimerId
import io.grpc.okhttp.internal.DelayedTask
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** One queue thread: [executor] runs work on it, in order. */
class WorkQueue {
  @Volatile
  private var thread: Thread? = null

  /**
   * The factory records the thread it creates; until the first task starts that thread, thread is
   * null and assertOnQueueThread fails on every thread.
   */
  @JvmField
  val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "WorkQueue").also { thread = it }
  }

  fun enqueueAfterDelay(timerId: TimerId, delayMs: Long, runnable: Runnable): DelayedTask {
    val task = DelayedTask(this, timerId, delayMs, runnable)
    // The run waits for the lock, so it sees the future stored in the task even after a short delay.
    synchronized(task) {
      task.future = executor.schedule({ synchronized(task) {}; DispatchRunnable(20, task).run() }, delayMs, TimeUnit.MILLISECONDS)
    }
    return task
  }

  fun assertOnQueueThread() {
    Diagnostics.hardAssert("We are running on the wrong thread", Thread.currentThread() === thread)
  }
}
