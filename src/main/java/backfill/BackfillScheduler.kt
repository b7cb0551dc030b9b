package backfill

import io.grpc.okhttp.internal.e_2
import local.IndexBackfiller
import support.WorkQueue

class BackfillScheduler(val backfiller: IndexBackfiller, val asyncQueue: WorkQueue) {
  var scheduledTask: e_2? = null
}
