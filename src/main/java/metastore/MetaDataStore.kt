/*
 * Stores session metadata as small JSON files, one folder per session.
 */
package metastore

import org.json.JSONObject
import java.io.File

/** Writes each session's metadata as JSON files under [rootDir]/<sessionId>/. */
class MetaDataStore(val rootDir: File) {
  fun writeUserId(sessionId: String?, userId: String?) = write(sessionId, "user-data", JSONObject(mapOf("userId" to userId)))

  fun writeKeyData(sessionId: String?, keys: Map<String, String>, isInternal: Boolean) =
    write(sessionId, if (isInternal) "internal-keys" else "keys", JSONObject(keys))

  private fun write(sessionId: String?, name: String, json: JSONObject) {
    val dir = File(rootDir, sessionId)
    dir.mkdirs()
    // mkdirs leaves an existing folder as it is; writeText replaces the file, so
    // writeKeyData("s1", keys, true) overwrites rootDir/s1/internal-keys each time.
    File(dir, name).writeText(json.toString())
  }
}
