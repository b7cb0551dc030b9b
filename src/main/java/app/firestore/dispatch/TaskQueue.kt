/*
 * Plain holders: TaskQueue keeps QueuedTask items in the order added, and StreamOpenTask carries
 * one opened stream.
 */
package app.firestore.dispatch

import com.google.firebase.firestore.remote.AbstractStream
import jobs.QueuedTask

/** Tasks waiting to run in order; while [blocker] is set, none runs. */
class TaskQueue {
  val pendingTasks: MutableList<QueuedTask> = ArrayList()
  var blocker: Any? = null
}

/** The stream that has just opened. */
class StreamOpenTask(val stream: AbstractStream<*, *>)
