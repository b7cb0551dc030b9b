// Stand-in of the crash-report controller: records what it is asked; sends run on the executor given.
package com.google.firebase.crashlytics.internal.common

import java.util.Collections
import java.util.concurrent.Executor

class a_2(executor: Executor) {
  /** Calls of the static [a] with this controller. */
  var aCalls = 0
  val e = ControllerExecutors(executor)
  val m = ReportSender()
  val r = Signal()

  companion object {
    @JvmStatic
    fun a(controller: a_2) {
      controller.aCalls++
    }
  }
}

class ControllerExecutors(val a: Executor)

/** [m] sends the cached reports on the executor given; [sent] holds each send's argument and thread. */
class ReportSender {
  val sent: MutableList<Pair<Any?, Thread>> = Collections.synchronizedList(ArrayList())

  fun m(executor: Executor, x: Any?) = executor.execute { sent.add(x to Thread.currentThread()) }
}

class Signal {
  @Volatile
  var isSet = false
  var value: Any? = null

  fun d(x: Any?) {
    value = x
    isSet = true
  }
}
