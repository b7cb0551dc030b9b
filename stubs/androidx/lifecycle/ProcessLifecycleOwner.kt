// Replacement for outside classes: ProcessLifecycleOwner and its LifecycleRegistry (lifecycle-runtime).
package androidx.lifecycle

/** The flags start true, as with no activity yet. */
class ProcessLifecycleOwner(val startedCounter: Int, val resumedCounter: Int) {
  val registry = LifecycleRegistry()
  var pauseSent = true
  var stopSent = true
}

class LifecycleRegistry {
  var currentState = Lifecycle.State.INITIALIZED
    private set

  /**
   * Sets the state directly, with no main-thread check, unlike the library.
   */
  fun handleLifecycleEvent(event: Lifecycle.Event) {
    currentState = event.targetState
  }
}
