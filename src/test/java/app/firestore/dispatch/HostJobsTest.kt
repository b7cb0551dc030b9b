/*
 * Drives DispatchRunnable with the case ids that take host-side targets and checks what each case
 * leaves behind, under Robolectric. Each test builds a target, dispatches it with a numeric case
 * on the test thread, then inspects the target's fields or the shared received list. The received
 * list is filled both by test callbacks and by sink, so a test reads events there in the order
 * they arrived.
 */
package app.firestore.dispatch

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Lifecycle.State.*
import androidx.lifecycle.ProcessLifecycleOwner
import controller.*
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import host.*
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.PlatformViewsController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import state.OwnerState

@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
  /**
   * Shared by several tests; JUnit makes a new instance per test, so each test starts with it
   * empty.
   */
  val received = ArrayList<Any?>()
  /**
   * Appends every event it is sent to received; flutterCallsArrive and
   * receiverSendsCurrentConnectivity read it back.
   */
  val sink = object : EventChannel.EventSink {
    override fun success(event: Any?) {
      received += event
    }
  }

  /**
   * Runs one case at once on the calling thread, so its effects can be checked on the next line.
   */
  fun dispatch(caseId: Int, target: Any?) = DispatchRunnable(caseId, target).run()

  @Test fun callbackFiresOnlyForLiveOwner() {
    val live = OwnerState(false, false)
    // Only the first owner has both flags false; the other two each set one flag, and a null
    // callback is added as a fourth case.
    val owners = listOf(live, OwnerState(true, false), OwnerState(false, true))
    val callbacks = owners.map { owner -> Callback(owner) { received += owner } } + null
    for (callback in callbacks) {
      val pendingCallback = PendingCallback(callback, Runnable {})
      dispatch(3, pendingCallback)
      // pending is cleared in every case, even for a null callback or an owner that isn't live.
      assertNull(pendingCallback.pending)
    }
    // Only live's callback ran, so received holds exactly that one owner.
    assertEquals(listOf(live), received)
  }

  @Test fun deferredAndDrawnWorkRunOnce() {
    var runs = 0
    dispatch(4, DeferredTask { runs++ })
    val drawnExecutor = DrawnExecutor { runs++ }
    dispatch(7, drawnExecutor)
    dispatch(7, drawnExecutor) // empty
    // One run from the DeferredTask and one from the first drawn dispatch give 2; the second drawn
    // dispatch adds nothing.
    assertEquals(2, runs)
    assertNull(drawnExecutor.currentRunnable)
  }

  @Test fun controllerUpdateRunsOnControllerExecutor() {
    val queued = ArrayList<Runnable>()
    var updates = 0
    // The Controller's executor only queues its task, so the update must not run until the test
    // runs that queued task.
    dispatch(5, ControllerListener(Controller({ queued += it }) { updates++ }))
    assertEquals(0, updates)
    queued.single().run()
    assertEquals(1, updates)
  }

  @Test fun pauseAndStopSentOnlyWithoutActivities() {
    // Both flags are reset to false first, so any true in the result was set by case 6.
    fun sent(started: Int, resumed: Int): List<Any> {
      val owner = ProcessLifecycleOwner(started, resumed)
      owner.pauseSent = false
      owner.stopSent = false
      dispatch(6, owner)
      return listOf(owner.pauseSent, owner.stopSent, owner.registry.currentState)
    }
    // No started or resumed activity: pause and stop both sent, state CREATED; one started: only
    // pause, state STARTED; one resumed: nothing sent, state stays INITIALIZED.
    assertEquals(listOf(true, true, CREATED), sent(started = 0, resumed = 0))
    assertEquals(listOf(true, false, STARTED), sent(started = 1, resumed = 0))
    assertEquals(listOf(false, false, INITIALIZED), sent(started = 0, resumed = 1))
  }

  @Test fun hostActivityRunsAllPendingWork() {
    val activity = buildActivity(HostActivity::class.java).setup().get()
    var total = 0
    activity.pending += Runnable { total += 1 }
    activity.pending += Runnable { total += 10 }
    dispatch(8, activity)
    // A null target adds nothing, so total stays 1 + 10 = 11.
    dispatch(8, null)
    assertEquals(11, total)
    assertTrue(activity.pending.isEmpty())
  }

  @Test fun flutterCallsArrive() {
    val result = object : MethodChannel.Result {
      override fun notImplemented() {
        received += "notImplemented"
      }
    }
    dispatch(9, result)
    dispatch(16, sink)
    val platformViews = PlatformViewsController()
    dispatch(15, platformViews)
    // notImplemented comes from case 9 and the null from case 16 sending an empty event into sink.
    assertEquals(listOf("notImplemented", null), received)
    assertEquals(1, platformViews.calls)
  }

  @Test fun receiverSendsCurrentConnectivity() {
    val context = RuntimeEnvironment.getApplication()
    val receiver = ConnectivityBroadcastReceiver(context, sink)
    // On Robolectric's default network the first send is mobile; after the default network is made
    // inactive the second is none.
    dispatch(11, receiver)
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setDefaultNetworkActive(false)
    dispatch(11, receiver)
    assertEquals(listOf("mobile", "none"), received)
  }

  @Test fun startedActivityRecreatedFinishingOneNot() {
    val startedController = buildActivity(Activity::class.java).setup()
    val finishingController = buildActivity(Activity::class.java).setup()
    val started = startedController.get()
    val finishing = finishingController.get()
    finishing.finish()
    dispatch(21, started)
    dispatch(21, finishing)
    // Idles the main looper so any posted recreation finishes before the instances are compared.
    shadowOf(Looper.getMainLooper()).idle()
    // The started activity's controller now holds a new instance, while the finishing one keeps
    // its own.
    assertNotSame(started, startedController.get())
    assertSame(finishing, finishingController.get())
  }
}
