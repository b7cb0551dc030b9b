/*
 * Keeps one session's id, its metadata store, and a user id whose value and mark always change
 * together atomically.
 */
package usermeta

import metastore.MetaDataStore
import java.util.concurrent.atomic.AtomicMarkableReference

/** The user data of one session; a marked [userId] is a change not yet written. */
class UserMetadata(val sessionId: String, val metaDataStore: MetaDataStore) {
  val userId = AtomicMarkableReference<String?>(null, false)
}
