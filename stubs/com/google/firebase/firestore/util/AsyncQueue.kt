// Replacement for an outside class: the ids of the store's timed tasks.
package com.google.firebase.firestore.util

class AsyncQueue {
  /**
   * Only three of Firestore's timer ids.
   */
  enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }
}
