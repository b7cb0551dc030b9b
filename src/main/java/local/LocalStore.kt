/*
 * Keeps remote documents from garbage collection: collect deletes each one whose path no queued
 * mutation of any user names and LocalStore never held, and returns the deleted count.
 */
package local

/** Holds the documents that the app still uses, so garbage collection keeps them. */
class LocalStore(val persistence: SqlitePersistence) {
  fun hold(path: String) {
    // Holding a path twice keeps one row.
    persistence.execute("INSERT OR IGNORE INTO held_documents(path) VALUES(?)", path)
  }

  companion object {
    const val gcDelayMs = 300_000L
  }
}

class GarbageCollector(val persistence: SqlitePersistence) {
  /** Removes the remote documents that no queued mutation and no [LocalStore] holds. */
  fun collect() = GcResults(
    persistence.execute("DELETE FROM remote_documents WHERE path NOT IN (SELECT path FROM mutations) AND path NOT IN (SELECT path FROM held_documents)"),
  )
}

class GcResults(val documentsRemoved: Int)
