/*
 * Owns the SQLite database behind the local caches. It opens when this object is built and creates
 * every table on first open; runTransaction commits a callable's writes together or not at all.
 */
package local

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import auth.User
import support.Diagnostics
import java.util.concurrent.Callable
import java.util.function.Consumer

/** The store's SQLite database, in the file [name] (in memory when null). */
class SqlitePersistence(context: Context, name: String?) {
  /**
   * Version 1 with an empty onUpgrade: the schema comes only from onCreate on a fresh database.
   */
  private val db = object : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
      for (table in listOf(
        "data_migrations(migration_name TEXT)",
        "mutation_queues(uid TEXT PRIMARY KEY)",
        "mutations(uid TEXT, batch_id INTEGER, path TEXT, contents TEXT)",
        "remote_documents(path TEXT PRIMARY KEY, contents TEXT)",
        "document_overlays(uid TEXT, path TEXT, batch_id INTEGER, contents TEXT, PRIMARY KEY(uid, path))",
        "index_entries(uid TEXT, path TEXT)",
        "held_documents(path TEXT PRIMARY KEY)",
      )) db.execSQL("CREATE TABLE $table")
      // Seeds data_migrations with BUILD_OVERLAYS, the name RowConsumer case 1 looks for.
      db.execSQL("INSERT INTO data_migrations(migration_name) VALUES(?)", arrayOf("BUILD_OVERLAYS"))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
  }.writableDatabase

  /**
   * Declared after db, so the database is open before this cache is built.
   */
  val remoteDocumentCache = RemoteDocumentCache(this)

  /**
   * Arguments are strings only; nothing runs until a cursor is opened.
   */
  fun query(sql: String, vararg args: String) = Query(db, sql, args)

  /** Runs [sql] with [args]; returns the number of rows it changed. */
  fun execute(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { s ->
    args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(s, i + 1, arg) }
    // Arguments were bound from index 1, with null as SQL NULL; use closes the statement even if
    // this throws.
    s.executeUpdateDelete()
  }

  fun <T> runTransaction(label: String, callable: Callable<T>): T {
    Diagnostics.debug("SqlitePersistence", "Starting transaction: %s", label)
    // setTransactionSuccessful runs only if the callable returns; if it throws, endTransaction
    // rolls back and the exception propagates.
    db.beginTransaction()
    try {
      return callable.call().also { db.setTransactionSuccessful() }
    } finally {
      db.endTransaction()
    }
  }

  fun mutationQueue(user: User, indexManager: IndexManager) = SqliteMutationQueue(this, user, indexManager)

  fun indexManager(user: User) = IndexManager(this, user)

  fun overlayCache(user: User) = OverlayCache(this, user)
}

class Query(private val db: SQLiteDatabase, private val sql: String, private val args: Array<out String>) {
  /**
   * Each call runs the query anew; the caller closes the cursor.
   */
  fun openCursor(): Cursor = db.rawQuery(sql, args)

  fun forEachRow(consumer: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) consumer.accept(it) }
}

/** Reads one row, as selected by [caseId], into [target]. */
class RowConsumer(val caseId: Int, val target: Any?) : Consumer<Cursor> {
  @Suppress("UNCHECKED_CAST")
  override fun accept(row: Cursor) {
    when (caseId) {
      // Sets target[0] true on a BUILD_OVERLAYS row and never sets it back to false.
      1 -> if (row.getString(row.getColumnIndexOrThrow("migration_name")) == "BUILD_OVERLAYS") (target as Array<Boolean>)[0] = true
      else -> throw IllegalArgumentException("Unknown case $caseId")
    }
  }
}
