/*
 * Maps one character to a zzjh value and never throws; any unknown character gives UNINITIALIZED.
 */
package measure

import com.google.android.gms.measurement.internal.zzjh

object ConsentCodes {
  /** '0' denied, '1' granted, anything else not set. */
  @JvmStatic
  fun fromChar(c: Char): zzjh = when (c) {
    '0' -> zzjh.DENIED
    '1' -> zzjh.GRANTED
    else -> zzjh.UNINITIALIZED
  }
}
