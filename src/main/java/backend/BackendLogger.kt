/*
 * Five-level logging contract: each level pairs an enabled check with a write taking an optional
 * marker, message and throwable, so callers can skip building messages for disabled levels.
 */
package backend

import io.github.oshai.kotlinlogging.Marker

interface BackendLogger {
  fun isTraceEnabled(m: Marker?): Boolean
  fun isDebugEnabled(m: Marker?): Boolean
  fun isInfoEnabled(m: Marker?): Boolean
  fun isWarnEnabled(m: Marker?): Boolean
  fun isErrorEnabled(m: Marker?): Boolean
  fun trace(m: Marker?, msg: String?, t: Throwable?)
  fun debug(m: Marker?, msg: String?, t: Throwable?)
  fun info(m: Marker?, msg: String?, t: Throwable?)
  fun warn(m: Marker?, msg: String?, t: Throwable?)
  fun error(m: Marker?, msg: String?, t: Throwable?)
}
