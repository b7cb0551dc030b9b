// Stand-in of the crash-report controller: records what it is asked; sends run on the executor given.
package com.google.firebase.crashlytics.internal.common

import java.util.Collections
import java.util.concurrent.Executor

class CrashlyticsController(executor: Executor) {
  /** Calls of the static [a] with this controller. */
  var aCalls = 0
  val executors = ControllerExecutors(executor)
  val reportSender = ReportSender()
  val reportsHandled = Signal()

  companion object {
    @JvmStatic
    fun a(controller: CrashlyticsController) {
      controller.aCalls++
    }
  }
}

class ControllerExecutors(val common: Executor)

/** [sendReports] sends the cached reports on the executor given; [sent] holds each send's argument and thread. */
class ReportSender {
  val sent: MutableList<Pair<Any?, Thread>> = Collections.synchronizedList(ArrayList())

  fun sendReports(executor: Executor, x: Any?) = executor.execute { sent.add(x to Thread.currentThread()) }
}

class Signal {
  @Volatile
  var isSet = false
  var value: Any? = null

  fun set(x: Any?) {
    value = x
    isSet = true
  }
}
