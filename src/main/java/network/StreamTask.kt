/*
 * Case 1 ends a health check: it clears the stream's pending check and promotes Open to Healthy,
 * leaving other states as they are; other cases throw.
 */
package network

import com.google.firebase.firestore.remote.Stream
import com.google.firebase.firestore.remote.AbstractStream

/** Runs one of several stream actions, selected by [caseId], against [target]. */
class StreamTask(val target: Any?, val caseId: Int) : Runnable {

  override fun run() {
    when (caseId) {
      1 -> {
        val stream = target as AbstractStream<*, *>
        stream.healthCheck = null
        if (stream.state == Stream.State.Open) stream.state = Stream.State.Healthy
      }
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
