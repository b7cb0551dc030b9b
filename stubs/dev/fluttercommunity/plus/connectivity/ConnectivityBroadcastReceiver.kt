// Replacement for an outside class: connectivity_plus's receiver, reduced to sending the connectivity.
package dev.fluttercommunity.plus.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import io.flutter.plugin.common.EventChannel

class ConnectivityBroadcastReceiver(private val context: Context, private val events: EventChannel.EventSink) {
  companion object {
    @JvmStatic
    fun a(receiver: ConnectivityBroadcastReceiver?) {
      val cm = receiver!!.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
      // Only wifi and cellular count; connectivity_plus also reports ethernet and others.
      receiver.events.success(
        if (caps?.hasTransport(TRANSPORT_WIFI) == true) "wifi"
        else if (caps?.hasTransport(TRANSPORT_CELLULAR) == true) "mobile" else "none"
      )
    }
  }
}
