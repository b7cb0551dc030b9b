/*
 * Builds overlays: each document's overlay is its last change across all queued batches, saved
 * with that batch's id.
 */
package jobs

import local.IndexManager
import local.OverlayCache
import local.RemoteDocumentCache
import local.SqliteMutationQueue
import model.Mutation

class DocumentsView(
  val kind: Int,
  val remoteDocumentCache: RemoteDocumentCache,
  val mutationQueue: SqliteMutationQueue,
  val overlayCache: OverlayCache,
  val indexManager: IndexManager,
) {
  /** Saves for each of [docs] the last change that the queued batches make to it, if any. */
  fun saveOverlays(docs: Map<String, String?>) {
    val latest = HashMap<String, Pair<Int, Mutation>>()
    // Batches come in ascending order and later ones overwrite: batch 1 sets a, batch 2 deletes a,
    // so a keeps (2, delete).
    for (batch in mutationQueue.allBatches()) for (m in batch.mutations) latest[m.path] = batch.batchId to m
    // Only the keys of docs count; a document with no queued change gets no overlay.
    for (path in docs.keys) latest[path]?.let { (batchId, m) -> overlayCache.saveOverlay(path, batchId, m.contents) }
  }
}
