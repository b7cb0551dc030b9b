/*
 * Holds the backfiller, its work queue and a pending delayed backfill task.
 */
package backfill

import io.grpc.okhttp.internal.DelayedTask
import local.IndexBackfiller
import support.WorkQueue

class BackfillScheduler(val backfiller: IndexBackfiller, val asyncQueue: WorkQueue) {
  var scheduledTask: DelayedTask? = null
}
