/*
 * Checks AdapterHolder's logging adapters against a java.util.logging Logger and a kotlin-logging
 * backend, plus stream in-use marking and header writing. Both loggers record into logged as
 * level, text and cause, so one list comparison shows which levels got through and what they
 * carried.
 */
package app.support

import backend.*
import clientstream.*
import io.github.oshai.kotlinlogging.*
import io.github.oshai.kotlinlogging.Level.*
import io.grpc.internal.StreamTransport
import java.util.logging.Filter
import java.util.logging.Logger
import org.junit.*
import org.junit.Assert.*
import transport.*

class LoggingJobsTest {
  data class Logged(val level: String, val text: String?, val cause: Throwable?)

  val cause = java.security.GeneralSecurityException()
  val logged = mutableListOf<Logged>()

  // Trace is reported disabled and must never be called; every other level is enabled and
  // recorded.
  inner class Backend : BackendLogger {
    override fun isTraceEnabled(m: Marker?) = false
    override fun isDebugEnabled(m: Marker?) = true
    override fun isInfoEnabled(m: Marker?) = true
    override fun isWarnEnabled(m: Marker?) = true
    override fun isErrorEnabled(m: Marker?) = true
    override fun trace(m: Marker?, s: String?, t: Throwable?) = fail()
    override fun debug(m: Marker?, s: String?, t: Throwable?) { logged += Logged("debug", s, t) }
    override fun info(m: Marker?, s: String?, t: Throwable?) { logged += Logged("info", s, t) }
    override fun warn(m: Marker?, s: String?, t: Throwable?) { logged += Logged("warn", s, t) }
    override fun error(m: Marker?, s: String?, t: Throwable?) { logged += Logged("error", s, t) }
  }

  @Test fun javaLoggerGetsEnabledLevelsOnly() {
    val logger = Logger.getAnonymousLogger()
    // Records each record and returns false so nothing is published.
    logger.filter = Filter { logged += Logged(it.level.name, it.message, it.thrown); false }
    for (level in Level.entries - OFF) {
      // An anonymous logger's parent is the root logger, at INFO by default, so only INFO and
      // above may reach the block.
      AdapterHolder(logger).logWithLevel(level) { assertTrue(level >= INFO); it.message = "m"; it.cause = cause }
    }
    // INFO, WARN and ERROR arrive as INFO, WARNING and SEVERE.
    assertEquals(listOf("INFO", "WARNING", "SEVERE").map { Logged(it, "m", cause) }, logged)
  }

  @Test fun backendGetsEnabledLevelsOnly() {
    with(AdapterHolder(Backend())) {
      // TRACE is disabled and OFF is never logged, so neither block may run.
      logWithLevel(TRACE) { fail() }
      logWithLevel(OFF) { fail() }
      logDebug { "d" }
      logInfo { "i" }
      logWarning(cause) { "w" }
      logError { "e" }
      logException(cause) { "x" }
    }
    val expected = listOf(
      Logged("debug", "d", null), Logged("info", "i", null), Logged("warn", "w", cause),
      Logged("error", "e", null), Logged("error", "x", cause)
    )
    // logException logs at error together with its cause.
    assertEquals(expected, logged)
  }

  @Test fun setInUseMarksThenClears() {
    val transport = StreamTransport("stream")
    AdapterHolder(0, transport).setInUse(true)
    assertTrue(transport.inUseState.anyObjectInUse("stream"))
    AdapterHolder(0, transport).setInUse(false)
    // After false, nothing is in use.
    assertFalse(transport.inUseState.isInUse)
  }

  @Test fun writeHeadersStartsStream() {
    for ((payload, path) in listOf(null to "/S/M", byteArrayOf(1, 2, 3) to "/S/M?AQID")) {
      val stream = ClientStreamSink(StreamMethod("S/M"), StreamState())
      val headers = Headers()
      AdapterHolder(0, stream).writeHeaders(headers, payload)
      assertSame(headers, stream.state.headers)
      assertEquals(path, stream.state.path)
      // A payload switches the stream to GET and is appended to the path; without one the path
      // stays plain.
      assertEquals(payload != null, stream.usedGet)
    }
  }
}
