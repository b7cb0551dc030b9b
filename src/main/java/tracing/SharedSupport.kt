/*
 * Case 5 reads cache_duration and collect_reports, defaulting to 3600 and true; cache_duration 60
 * read at 1,000 ms expires at 61,000 ms; other cases throw.
 */
package tracing

import org.json.JSONObject
import settings.AppSettings
import settings.SettingsTransform

/** Case 5 reads version-3 settings; also the time source of the settings. */
class SharedSupport(val caseId: Int) : SettingsTransform {
  fun currentTimeMillis() = System.currentTimeMillis()

  override fun parse(timeSource: SharedSupport?, json: JSONObject): AppSettings = when (caseId) {
    5 -> AppSettings(
      timeSource?.currentTimeMillis() ?: System.currentTimeMillis(),
      json.optInt("cache_duration", 3600),
      json.optBoolean("collect_reports", true)
    )
    else -> throw IllegalArgumentException("Unknown case $caseId")
  }
}
