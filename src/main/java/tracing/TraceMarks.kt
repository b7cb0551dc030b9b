/*
 * Counts marks atomically across threads; the first begin returns 1.
 */
package tracing

import java.util.concurrent.atomic.AtomicLong

/** begin() counts one mark and returns its number. */
object TraceMarks {
  @JvmField val count = AtomicLong()
  @JvmStatic fun begin() = count.incrementAndGet()
}
