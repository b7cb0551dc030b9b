// Stand-in of the analytics service: the measurement client, its listeners and its queued tasks.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import android.util.Pair
import eventfilters.MeasurementListener

class MeasurementClient(@JvmField val service: MeasurementService?) {
  @JvmField
  val listeners = ArrayList<Pair<MeasurementListener, ListenerWrapper>>()
  @JvmField
  val queued = ArrayList<Any>()

  fun enqueue(task: Any) {
    queued.add(task)
  }
}

open class MeasurementService {
  @JvmField
  val listeners = ArrayList<ListenerWrapper>()

  open fun registerOnMeasurementEventListener(wrapper: ListenerWrapper) {
    listeners.add(wrapper)
  }
}

class ListenerWrapper(@JvmField val listener: MeasurementListener)

class RegisterListenerTask(@JvmField val measurement: MeasurementClient, @JvmField val wrapper: ListenerWrapper, @JvmField val kind: Int)

class LogEventTask(
  @JvmField val measurement: MeasurementClient, @JvmField val origin: String, @JvmField val name: String,
  @JvmField val bundle: Bundle, @JvmField val flag: Boolean
)
