// Stand-in of the analytics service: the event logger, which keeps each event as a list of its arguments.
package com.google.android.gms.measurement.internal

import android.os.Bundle

class MeasurementLogger {
  @JvmField
  val events = ArrayList<List<Any?>>()

  fun logEvent(origin: String?, name: String?, bundle: Bundle?, a: Boolean, b: Boolean, time: Long) {
    events.add(listOf(origin, name, bundle, a, b, time))
  }
}
