/*
 * SQL-backed caches of the local store, each method one or a few statements through
 * SqlitePersistence. Batches are stored as one row per change and read back grouped by id; remote
 * documents and overlays are replaced by key. No method opens a transaction, so writes that must
 * land together go inside runTransaction.
 */
package local

import auth.User
import model.Mutation
import model.MutationBatch

/** One user's queued mutation batches. */
class SqliteMutationQueue(val persistence: SqlitePersistence, val user: User, val indexManager: IndexManager) {
  fun addBatch(batch: MutationBatch) {
    // OR IGNORE with uid as primary key: only a user's first batch adds this row.
    persistence.execute("INSERT OR IGNORE INTO mutation_queues(uid) VALUES(?)", user.uid)
    for (m in batch.mutations) {
      // One row per change; rowid keeps the changes' order within the batch when read back.
      persistence.execute("INSERT INTO mutations(uid, batch_id, path, contents) VALUES(?, ?, ?, ?)", user.uid, batch.batchId, m.path, m.contents)
    }
  }

  /** The batches by ascending id, each with its changes in the order added. */
  fun allBatches(): ArrayList<MutationBatch> {
    // LinkedHashMap keeps first-seen batch order, ascending thanks to ORDER BY; no rows gives an
    // empty list.
    val rows = LinkedHashMap<Int, MutableList<Mutation>>()
    persistence.query("SELECT batch_id, path, contents FROM mutations WHERE uid = ? ORDER BY batch_id, rowid", user.uid).forEachRow {
      rows.getOrPut(it.getInt(0)) { ArrayList() }.add(Mutation(it.getString(1), it.getString(2)))
    }
    return rows.mapTo(ArrayList()) { (id, changes) -> MutationBatch(id, changes) }
  }
}

/** The documents as the backend last sent them: path to contents. */
class RemoteDocumentCache(val persistence: SqlitePersistence) {
  fun add(path: String, contents: String) {
    // Path is the primary key, so adding a known path replaces its contents.
    persistence.execute("INSERT OR REPLACE INTO remote_documents(path, contents) VALUES(?, ?)", path, contents)
  }

  /** The contents of each path in [paths]; null for a missing one. */
  fun getAll(paths: Collection<*>): Map<String, String?> = paths.associate { p ->
    p as String to persistence.query("SELECT contents FROM remote_documents WHERE path = ?", p).openCursor().use { if (it.moveToNext()) it.getString(0) else null }
  }
}

/** One user's overlays: the latest local change of each document. */
class OverlayCache(val persistence: SqlitePersistence, val user: User) {
  /** Saves the overlay of [path]; null [contents] is a delete. */
  fun saveOverlay(path: String, batchId: Int, contents: String?) {
    // The (uid, path) key keeps one overlay per document; a newer save replaces the older, batch
    // id included.
    persistence.execute("INSERT OR REPLACE INTO document_overlays(uid, path, batch_id, contents) VALUES(?, ?, ?, ?)", user.uid, path, batchId, contents)
  }
}

/** One user's index entries, one per indexed document. */
class IndexManager(val persistence: SqlitePersistence, val user: User) {
  /** Indexes the remote documents not indexed yet; returns how many. */
  fun indexMissing(): Int = persistence.execute(
    "INSERT INTO index_entries(uid, path) SELECT ?, path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries WHERE uid = ?)",
    user.uid, user.uid,
  )
}

class IndexBackfiller(val persistence: SqlitePersistence, val indexManager: IndexManager) {
  companion object {
    /**
     * 60,000 ms is one minute.
     */
    const val rescheduleDelayMs = 60_000L
  }
}
