/*
 * TransactionAttempt buffers writes by key, with null meaning delete, and commit hands them all to
 * the datastore in one call; BoundPairCall case 2 commits and completes the runner's result.
 */
package transaction

import com.google.firebase.firestore.remote.Datastore
import support.WorkQueue
import tasks.TaskResult
import tasks.TaskResultSource
import java.util.function.Function

class RemoteStore(val datastore: Datastore)

/** Runs [updateFunction] in a transaction on [asyncQueue]; [result] gets its outcome. */
class TransactionRunner(
  val remoteStore: RemoteStore,
  val updateFunction: Function<TransactionAttempt, TaskResult<*>>,
  val asyncQueue: WorkQueue,
) {
  val result = TaskResultSource()
}

/** Reads from [datastore] and buffers sets and deletes until [commit]. */
class TransactionAttempt(val datastore: Datastore) {
  private val writes = LinkedHashMap<String, Map<String, Any?>?>()

  /**
   * Reads the datastore only, so a buffered set or delete is not seen here.
   */
  fun get(key: String): Map<String, Any?>? = datastore.lookup(key)

  fun set(key: String, data: Map<String, Any?>) {
    writes[key] = data
  }

  fun delete(key: String) {
    writes[key] = null
  }

  fun commit() = datastore.commit(writes)
}
