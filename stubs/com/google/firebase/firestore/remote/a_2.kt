// Replacement for an outside class: an abstract stream to the backend, with its state and health check.
package com.google.firebase.firestore.remote

import io.grpc.okhttp.internal.e_2
import support.WorkQueue

abstract class a_2<ReqT, RespT>(@JvmField val f: WorkQueue, @JvmField val l: StreamListener) : Stream {
  @JvmField
  var h = Stream.State.Initial

  /** The pending health check, if any. */
  @JvmField
  var a: e_2? = null

  companion object {
    /** Health-check delay in ms. */
    const val p = 10_000L
  }
}

/** Told when the stream opens. */
fun interface StreamListener {
  fun a()
}
