/*
 * Tracks online state, starting at UNKNOWN; only broadcastState changes it, and the timer is only
 * stored here.
 */
package network

import android.util.Log
import com.google.firebase.firestore.core.OnlineState
import io.grpc.okhttp.internal.DelayedTask

/** The store's online state, told to [listener] on each change. */
class OnlineStateTracker(val listener: OnlineStateListener) {
  /** The pending timer that declares the backend offline. */
  var timer: DelayedTask? = null
  var onlineState = OnlineState.UNKNOWN
    private set

  fun logOfflineWarning(text: String) {
    Log.w("OnlineStateTracker", text)
  }

  fun broadcastState(state: OnlineState) {
    // Stored before notifying, so the listener reads the new state; the same state sent twice
    // notifies twice.
    onlineState = state
    listener.onOnlineStateChanged(state)
  }
}

fun interface OnlineStateListener {
  fun onOnlineStateChanged(state: OnlineState)
}
