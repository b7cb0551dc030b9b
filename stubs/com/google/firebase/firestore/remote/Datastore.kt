// Stand-in of the Firestore backend service: documents by key, in memory.
package com.google.firebase.firestore.remote

class Datastore {
  private val docs = HashMap<String, Map<String, Any?>>()

  @Synchronized
  fun lookup(key: String): Map<String, Any?>? = docs[key]

  /** Applies the writes: a document sets its key, null deletes it. */
  @Synchronized
  fun commit(writes: Map<String, Map<String, Any?>?>) {
    for ((key, doc) in writes) if (doc == null) docs.remove(key) else docs[key] = doc
  }
}
