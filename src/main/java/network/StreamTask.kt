package network

import com.google.firebase.firestore.remote.Stream
import com.google.firebase.firestore.remote.a_2

/** Runs one of several stream actions, selected by [caseId], against [target]. */
class StreamTask(val target: Any?, val caseId: Int) : Runnable {

  override fun run() {
    when (caseId) {
      1 -> {
        val stream = target as a_2<*, *>
        stream.a = null
        if (stream.h == Stream.State.Open) stream.h = Stream.State.Healthy
      }
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
