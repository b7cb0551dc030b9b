/*
 * Three immutable string lists, and the listener contract through which a measurement event's
 * origin, name, params and timestamp reach a caller.
 */
package eventfilters

import android.os.Bundle

/** Origins, events and parameters that the analytics bridge may not log. */
object EventRules {
  @JvmField
  val blockedOrigins = listOf("app", "am")
  @JvmField
  val blockedEvents = listOf("_s", "_e", "_f")
  @JvmField
  val reservedParams = listOf("_o", "_dbg")
}

/** The caller's listener of measurement events. */
interface MeasurementListener {
  fun onEvent(origin: String?, name: String?, params: Bundle?, timestamp: Long)
}
