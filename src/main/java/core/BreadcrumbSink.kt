/*
 * BreadcrumbSink reaches a recorder whose log is a synchronized list, so each append is atomic
 * across worker threads; iterating it still needs a lock on the list.
 */
package core

import java.util.Collections
import java.util.concurrent.ExecutorService

class BreadcrumbSink(val recorder: BreadcrumbRecorder)

/** Keeps the breadcrumb [log]: (ms since [startTime], message), written on [workers]. */
class BreadcrumbRecorder(val startTime: Long, val workers: Workers) {
  val log: MutableList<Pair<Long, String>> = Collections.synchronizedList(ArrayList())
}

class Workers(val common: ExecutorService)
