/*
 * Holds the collector, local store, work queue, the pending gc task and whether collection has
 * run.
 */
package gc

import io.grpc.okhttp.internal.DelayedTask
import local.GarbageCollector
import local.LocalStore
import support.WorkQueue

class GcScheduler(val collector: GarbageCollector, val localStore: LocalStore, val asyncQueue: WorkQueue) {
  var hasRun = false
  var gcTask: DelayedTask? = null
}
