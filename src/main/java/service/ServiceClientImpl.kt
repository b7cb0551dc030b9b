/*
 * Holds a remote service's descriptor and binder; getService always returns the proxy given at
 * construction.
 */
package service

import android.os.IBinder

/** A client connected to a remote service through [ServiceProxy]. */
class ServiceClientImpl(private val service: ServiceProxy) {
  fun getService(): ServiceProxy = service
}

/** The remote service: its interface descriptor and its binder. */
class ServiceProxy(@JvmField val descriptor: String, @JvmField val remote: IBinder)
