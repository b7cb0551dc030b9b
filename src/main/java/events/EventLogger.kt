/*
 * Contract for logging an app exception event from a Bundle.
 */
package events

import android.os.Bundle

interface EventLogger {
  fun logAppExceptionEvent(bundle: Bundle)
}
