/*
 * Writes name then extras to a Parcel; a reader must read them in that order.
 */
package client

import android.os.Bundle
import android.os.Parcel

class RequestData(@JvmField val name: String?, @JvmField val extras: Bundle?) {
  fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
    parcel.writeBundle(extras)
  }
}
