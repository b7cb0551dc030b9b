/*
 * Stops one activity early through ActivityThread reflection. Once given a token,
 * RecreationCallbacks answers the tracked activity's pause with a front-of-queue
 * performStopActivity call, which skips itself if the activity stopped or was destroyed first.
 */
package recreate

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Method

/** Looked up once by reflection; a missing method is null. */
object ActivityRecreator {
  /**
   * Null when the class is absent; then each method lookup gives null too, since thread!! throws
   * inside runCatching.
   */
  private val thread = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()
  private val bool = java.lang.Boolean.TYPE
  private val token = IBinder::class.java
  private val config = Configuration::class.java

  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  @JvmField val relaunchMethod = method("requestRelaunchActivity", token, List::class.java, List::class.java, Integer.TYPE, bool, config, config, bool, bool)
  @JvmField val stopTwoParams = method("performStopActivity", token, bool)
  @JvmField val stopThreeParams = method("performStopActivity", token, bool, String::class.java)
  @JvmField val tokenField = field("mToken")
  @JvmField val mainThreadField = field("mMainThread")

  private fun method(name: String, vararg types: Class<*>): Method? =
    runCatching { thread!!.getDeclaredMethod(name, *types).apply { isAccessible = true } }.getOrNull()

  /**
   * Not wrapped in runCatching: a missing field throws from the object's initializer instead of
   * giving null.
   */
  private fun field(name: String) = Activity::class.java.getDeclaredField(name).apply { isAccessible = true }
}

/** Once [token] is set, a pause of [activity] queues a stop of it, done if it is then neither stopped nor destroyed. */
class RecreationCallbacks(private var activity: Activity?) : Application.ActivityLifecycleCallbacks {
  var token: IBinder? = null
  private var stopped = false

  override fun onActivityPaused(a: Activity) {
    // Until BoundPairRunnable case 3 sets the token, pauses are ignored.
    val t = token ?: return
    if (a !== activity) return
    val thread = ActivityRecreator.mainThreadField[a]
    // Front of the queue, so it runs before other pending main-thread messages; activity and
    // stopped are read when it runs, not now.
    ActivityRecreator.mainHandler.postAtFrontOfQueue {
      val three = ActivityRecreator.stopThreeParams
      if (activity != null && !stopped) runCatching {
        // Prefers the three-argument form with reason "recreate", else two arguments; runCatching
        // swallows a reflection failure.
        if (three != null) three.invoke(thread, t, false, "recreate") else ActivityRecreator.stopTwoParams?.invoke(thread, t, false)
      }
    }
  }

  override fun onActivityStopped(a: Activity) { if (a === activity) stopped = true }
  /**
   * Clearing it makes a queued stop skip itself.
   */
  override fun onActivityDestroyed(a: Activity) { if (a === activity) activity = null }
  override fun onActivityCreated(a: Activity, state: Bundle?) {}
  override fun onActivityStarted(a: Activity) {}
  override fun onActivityResumed(a: Activity) {}
  override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
}
