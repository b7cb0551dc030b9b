/*
 * Checks DispatchRunnable cases that work on a SqlitePersistence database: overlay migration,
 * index backfill and garbage collection. Helpers seed mutation batches and remote documents, then
 * read whole tables back as sorted lists of string rows, so storage order doesn't matter.
 * Schedulers get a WorkQueue, and each test checks and cancels the next scheduled task so it can't
 * run later.
 */
package app.firestore.dispatch

import auth.User
import backfill.BackfillScheduler
import com.google.firebase.firestore.util.AsyncQueue.TimerId
import gc.GcScheduler
import io.grpc.okhttp.internal.DelayedTask
import local.*
import migration.OverlayMigration
import model.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import support.WorkQueue

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
  val db = SqlitePersistence(RuntimeEnvironment.getApplication(), null)
  val queue = WorkQueue()

  fun rows(table: String) = buildList {
    // Each row becomes the list of its column values as strings; sorting by toString gives a
    // stable order to compare.
    db.query("SELECT * FROM $table").forEachRow { row -> add((0 until row.columnCount).map { row.getString(it) }) }
  }.sortedBy { it.toString() }

  fun addBatch(uid: String, batchId: Int, vararg changes: Mutation) =
    db.mutationQueue(User(uid), db.indexManager(User(uid))).addBatch(MutationBatch(batchId, changes.toList()))

  fun addDocuments(vararg paths: String) = paths.forEach { db.remoteDocumentCache.add(it, "1") }

  fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

  /**
   * cancel returns true only if the task has neither run nor been cancelled, so this also proves
   * it is still pending.
   */
  fun assertPending(task: DelayedTask?, timerId: TimerId, delayMs: Long) {
    assertEquals(timerId, task!!.timerId)
    assertEquals(delayMs, task.delayMs)
    assertTrue(task.future!!.cancel(false))
  }

  @Test fun overlayMigrationSavesLatestChangesOnce() {
    addBatch("v", 1, Mutation("a", "1"))
    addBatch("v", 2, Mutation("a", "2"), Mutation("b", null))
    addBatch("w", 3, Mutation("a", "3"))
    val migration = DispatchRunnable(14, OverlayMigration(db))
    migration.run()
    // uid, path, batch_id, contents
    val overlays = listOf(listOf("v", "a", "2", "2"), listOf("v", "b", "2", null), listOf("w", "a", "3", "3"))
    assertEquals(overlays, rows("document_overlays"))
    // The migration leaves data_migrations empty when done.
    assertTrue(rows("data_migrations").isEmpty())

    addBatch("v", 4, Mutation("c", "4"))
    // A second run after a new batch changes nothing, so the migration does its work once.
    migration.run()
    assertEquals(overlays, rows("document_overlays"))
  }

  @Test fun overlayMigrationWithoutMutationsOnlyDropsMarker() {
    DispatchRunnable(14, OverlayMigration(db)).run()
    assertTrue(rows("data_migrations").isEmpty())
  }

  @Test fun backfillIndexesNewDocuments() {
    addDocuments("a", "b")
    val scheduler = BackfillScheduler(IndexBackfiller(db, db.indexManager(User("u"))), queue)
    val backfill = DispatchRunnable(12, scheduler)
    backfill.run()
    // Both documents get an index entry for user u.
    assertEquals(listOf(listOf("u", "a"), listOf("u", "b")), rows("index_entries"))
    assertEquals(listOf("Starting transaction: Backfill Indexes"), logs("SqlitePersistence"))
    assertPending(scheduler.scheduledTask, TimerId.INDEX_BACKFILL, IndexBackfiller.rescheduleDelayMs)

    backfill.run()
    scheduler.scheduledTask!!.future!!.cancel(false)
    // The second run finds nothing new: 2 written, then 0.
    assertEquals(listOf("Documents written: 2", "Documents written: 0"), logs("IndexBackfiller"))
  }

  @Test fun gcRemovesUnheldDocuments() {
    addDocuments("a", "b", "c")
    addBatch("u", 1, Mutation("a", "2"))
    val localStore = LocalStore(db)
    localStore.hold("b")
    val scheduler = GcScheduler(GarbageCollector(db), localStore, queue)
    DispatchRunnable(13, scheduler).run()
    // c is removed, being neither held nor changed by a batch; a survives through u's batch 1 and
    // b through the hold.
    assertEquals(listOf(listOf("a", "1"), listOf("b", "1")), rows("remote_documents"))
    assertEquals(listOf("Starting transaction: Collect garbage"), logs("SqlitePersistence"))
    assertTrue(scheduler.hasRun)
    assertPending(scheduler.gcTask, TimerId.GARBAGE_COLLECTION, LocalStore.gcDelayMs)
  }
}
