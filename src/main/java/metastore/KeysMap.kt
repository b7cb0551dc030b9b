/*
 * Session keys sit in an AtomicMarkableReference, so the map and its unwritten mark change
 * together in one step; pendingWrite holds the queued write, if any.
 */
package metastore

import usermeta.UserMetadata
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

class KeysMap(val keys: Map<String, String>)

/** The keys of a session; a marked [keysMap] is a change not yet written, [pendingWrite] the queued write. */
class SerializableKeysMap(val metadata: UserMetadata, val isInternal: Boolean) {
  val pendingWrite = AtomicReference<Runnable?>(null)
  val keysMap = AtomicMarkableReference(KeysMap(HashMap()), false)
}
