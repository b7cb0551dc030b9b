/*
 * Callback and DeferredTask run their Runnable on the caller's thread; PendingCallback keeps a
 * callback's queued run until cleared, and Controller pairs an executor with its update.
 */
package controller

import state.OwnerState
import java.util.concurrent.Executor

class Callback(val owner: OwnerState, private val work: Runnable) {
  fun fire() = work.run()
}

/** [pending] is the queued run of [callback], cleared once it ran. */
class PendingCallback(val callback: Callback?, var pending: Runnable? = null)

class DeferredTask(private val work: Runnable) {
  fun execute() = work.run()
}

class Controller(val executor: Executor, val update: Runnable)

class ControllerListener(val controller: Controller)
