/*
 * Contract for attaching a breadcrumb sink; null is accepted.
 */
package handlers

import core.BreadcrumbSink

interface BreadcrumbProvider {
  fun setAnalyticsListener(sink: BreadcrumbSink?)
}
