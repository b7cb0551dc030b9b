// Replacement for an outside class: an abstract stream to the backend, with its state and health check.
package com.google.firebase.firestore.remote

import io.grpc.okhttp.internal.DelayedTask
import support.WorkQueue

abstract class AbstractStream<ReqT, RespT>(@JvmField val workerQueue: WorkQueue, @JvmField val listener: StreamListener) : Stream {
  @JvmField
  var state = Stream.State.Initial

  /** The pending health check, if any. */
  @JvmField
  var healthCheck: DelayedTask? = null

  companion object {
    /** Health-check delay in ms. */
    const val HEALTH_CHECK_TIMEOUT_MS = 10_000L
  }
}

/** Told when the stream opens. */
fun interface StreamListener {
  fun onOpen()
}
