/*
 * Checks DispatchRunnable cases that run through a WorkQueue: task queues, delayed tasks, stream
 * health checks, online tracking, error wrapping and transactions. Some cases run directly on the
 * test thread, others on the queue's executor through runOnQueue, which blocks until the task
 * ends. failure runs a case, demands that it throws and returns the Throwable, so a test can check
 * both the failure and the state left behind.
 */
package app.firestore.dispatch

import com.google.firebase.firestore.core.OnlineState.*
import com.google.firebase.firestore.remote.*
import com.google.firebase.firestore.util.AsyncQueue.TimerId.HEALTH_CHECK_TIMEOUT
import jobs.QueuedTask
import network.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import support.WorkQueue
import tasks.TaskResultSource
import transaction.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class QueueJobsTest {
  val queue = WorkQueue()

  /**
   * Waits at most five seconds; a task that throws makes get throw ExecutionException, and a slow
   * one TimeoutException.
   */
  fun runOnQueue(task: Runnable) = queue.executor.submit(task).get(5, SECONDS)

  fun failure(caseId: Int, target: Any?) = assertThrows(Throwable::class.java) { DispatchRunnable(caseId, target).run() }

  @Test fun taskQueueRunsInOrderUntilBlocked() {
    val ran = ArrayList<Int>()
    val tasks = TaskQueue()
    val third = QueuedTask { ran.add(3) }
    // The second task sets blocker, which must stop the run before third.
    tasks.pendingTasks += listOf(QueuedTask { ran.add(1) }, QueuedTask { ran.add(2); tasks.blocker = Any() }, third)
    DispatchRunnable(0, tasks).run()
    assertEquals(listOf(1, 2), ran)
    // Tasks that ran are removed; the one not reached stays queued.
    assertEquals(listOf(third), tasks.pendingTasks)

    val throwing = QueuedTask { error("fails") }
    tasks.blocker = null
    // With blocker cleared and throwing placed first, the next run starts with it.
    tasks.pendingTasks.add(0, throwing)
    failure(0, tasks)
    // A throwing task is not removed, and nothing after it runs.
    assertEquals(listOf(throwing, third), tasks.pendingTasks)
  }

  @Test fun delayedTaskRunsOnQueueThread() {
    val threads = LinkedBlockingQueue<String>()
    val start = System.nanoTime()
    val task = queue.enqueueAfterDelay(HEALTH_CHECK_TIMEOUT, 50) { threads.add(Thread.currentThread().name) }
    // The task must run on the queue's thread, named WorkQueue, and no sooner than 50 ms, which is
    // 50,000,000 ns.
    assertEquals("WorkQueue", threads.poll(5, SECONDS))
    assertTrue(System.nanoTime() - start >= 50_000_000)
    failure(20, task)
    // ran: its future is cleared
    runOnQueue(DispatchRunnable(20, task))
    assertNull(threads.poll())
  }

  @Test fun openStreamSchedulesOneHealthCheck() {
    var opens = 0
    val stream = object : AbstractStream<Any, Any>(queue, { opens++ }) {}
    val open = DispatchRunnable(17, StreamOpenTask(stream))
    open.run()
    // Opening leaves one pending health check with the HEALTH_CHECK_TIMEOUT id and the 10,000 ms
    // delay.
    val check = stream.healthCheck!!
    assertEquals(HEALTH_CHECK_TIMEOUT, check.timerId)
    assertEquals(AbstractStream.HEALTH_CHECK_TIMEOUT_MS, check.delayMs)
    assertEquals(1, opens)
    val log = ShadowLog.getLogsForTag(stream.javaClass.simpleName).single()
    // The log tag is the stream's simple class name and the message holds its identity hash in
    // hex.
    assertEquals("(%x) Stream is open".format(System.identityHashCode(stream)), log.msg)

    // A second open must keep the same health check, not schedule another.
    open.run()
    assertSame(check, stream.healthCheck)
    // Cancels the timed run so the check runs only once, here on the queue through case 20, which
    // marks the stream Healthy.
    check.future!!.cancel(false)
    runOnQueue(DispatchRunnable(20, check))
    assertEquals(Stream.State.Healthy, stream.state)
  }

  @Test fun onlineTimerGoesOfflineOnlyFromUnknown() {
    val states = ArrayList<Any>()
    val tracker = OnlineStateTracker { states.add(it) }
    // Any pending timer works here; case 18 must clear it.
    tracker.timer = queue.enqueueAfterDelay(HEALTH_CHECK_TIMEOUT, 0) {}
    DispatchRunnable(18, tracker).run()
    assertNull(tracker.timer)
    // The first run broadcasts OFFLINE once and logs one warning about the 10-second wait.
    assertEquals(listOf(OFFLINE), states)
    val warning = ShadowLog.getLogsForTag("OnlineStateTracker").single()
    assertEquals(android.util.Log.WARN, warning.type)
    assertEquals("Backend didn't respond within 10 seconds\n", warning.msg)

    tracker.broadcastState(ONLINE)
    // Once the tracker is ONLINE, case 18 throws and no OFFLINE follows.
    failure(18, tracker)
    assertEquals(ONLINE, states.last())
  }

  @Test fun errorsAreWrapped() {
    val outOfMemory = OutOfMemoryError()
    val other = Error()
    // An OutOfMemoryError is thrown as a new OutOfMemoryError with the original as cause; any
    // other Error is wrapped in a RuntimeException.
    assertSame(outOfMemory, (failure(19, outOfMemory) as OutOfMemoryError).cause)
    assertSame(other, (failure(19, other) as RuntimeException).cause)
  }

  @Test fun transactionCommitsOnlyOnSuccess() {
    val doc = mapOf("n" to 1)
    // One pass with success and one with failure, each on a fresh datastore holding document a.
    for (error in listOf(null, Exception())) {
      val datastore = Datastore()
      datastore.commit(mapOf("a" to doc))
      val update = TaskResultSource()
      // The transaction copies a to b and then waits on update, so nothing commits until update
      // completes.
      val runner = TransactionRunner(RemoteStore(datastore), { it.set("b", it.get("a")!!); update.task }, queue)
      DispatchRunnable(10, runner).run()
      assertNull(datastore.lookup("b"))
      if (error == null) update.setResult(1) else update.setError(error)
      // Relies on queue running its tasks in order, so an empty task finishing means the listener
      // has finished.
      runOnQueue {} // waits for the listener
      val result = runner.result.task
      // Success writes b equal to a and yields 1; failure writes nothing and hands out the same
      // exception.
      assertEquals(if (error == null) doc else null, datastore.lookup("b"))
      assertEquals(if (error == null) 1 else null, result.result)
      assertSame(error, result.error)
    }
  }

  /**
   * An unknown case id must return without throwing.
   */
  @Test fun otherIdDoesNothing() = DispatchRunnable(99, object : StreamObserver {}).run()
}
