/*
 * Case 4 ignores the JSON and builds default AppSettings stamped by the time source, or by the
 * system clock when it is null, so they expire one hour later; other cases throw.
 */
package defaults

import org.json.JSONObject
import settings.AppSettings
import settings.SettingsTransform
import tracing.SharedSupport

/** Case 4 gives the default settings, whatever the JSON holds. */
class DefaultSettingsTransform(val caseId: Int) : SettingsTransform {
  override fun parse(timeSource: SharedSupport?, json: JSONObject): AppSettings = when (caseId) {
    4 -> AppSettings(timeSource?.currentTimeMillis() ?: System.currentTimeMillis())
    else -> throw IllegalArgumentException("Unknown case $caseId")
  }
}
