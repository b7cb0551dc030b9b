// Stand-in of the analytics service: the measurement client, its listeners and its queued tasks.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import android.util.Pair
import eventfilters.MeasurementListener

class n0_2(@JvmField val f: MeasurementService?) {
  @JvmField
  val c = ArrayList<Pair<MeasurementListener, k0_2>>()
  @JvmField
  val queued = ArrayList<Any>()

  fun a(task: Any) {
    queued.add(task)
  }
}

open class MeasurementService {
  @JvmField
  val listeners = ArrayList<k0_2>()

  open fun registerOnMeasurementEventListener(wrapper: k0_2) {
    listeners.add(wrapper)
  }
}

class k0_2(@JvmField val listener: MeasurementListener)

class Z_2(@JvmField val measurement: n0_2, @JvmField val wrapper: k0_2, @JvmField val kind: Int)

class g0_2(
  @JvmField val measurement: n0_2, @JvmField val origin: String, @JvmField val name: String,
  @JvmField val bundle: Bundle, @JvmField val flag: Boolean
)
