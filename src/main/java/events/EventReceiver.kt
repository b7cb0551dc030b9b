/*
 * Contract for logging a breadcrumb; bundle and name may both be null.
 */
package events

import android.os.Bundle

interface EventReceiver {
  fun logBreadcrumb(bundle: Bundle?, name: String?)
}
