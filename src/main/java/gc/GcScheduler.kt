package gc

import io.grpc.okhttp.internal.e_2
import local.GarbageCollector
import local.LocalStore
import support.WorkQueue

class GcScheduler(val collector: GarbageCollector, val localStore: LocalStore, val asyncQueue: WorkQueue) {
  var hasRun = false
  var gcTask: e_2? = null
}
