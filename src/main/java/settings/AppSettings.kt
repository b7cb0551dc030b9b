/*
 * Settings default to 3600 s with collection on; expiry is read time plus duration, e.g. 3600 s
 * read at 1,000 ms expires at 3,601,000 ms.
 */
package settings

import org.json.JSONObject
import tracing.SharedSupport

/** Settings read at time [now]; the defaults where a value is not given. */
class AppSettings(now: Long, val cacheDurationSeconds: Int = 3600, val collectReports: Boolean = true) {
  /** When these settings go stale. */
  val expiresAtMillis = now + cacheDurationSeconds * 1000L
}

interface SettingsTransform {
  fun parse(timeSource: SharedSupport?, json: JSONObject): AppSettings
}
