// Replacement for an outside class: kotlin-logging's default calls, through AdapterHolder.logWithLevel.
package io.github.oshai.kotlinlogging

import app.support.AdapterHolder

object KLoggerDefaults {
  /**
   * An exception thrown by message() propagates from here, whereas kotlin-logging catches it and
   * logs an error text instead.
   */
  private fun log(logger: AdapterHolder, level: Level, e: Throwable?, message: Function0<*>) =
    logger.logWithLevel(level) { it.message = message().toString(); it.cause = e }

  @JvmStatic fun debug(logger: AdapterHolder, message: Function0<*>) = log(logger, Level.DEBUG, null, message)
  @JvmStatic fun info(logger: AdapterHolder, message: Function0<*>) = log(logger, Level.INFO, null, message)
  @JvmStatic fun error(logger: AdapterHolder, message: Function0<*>) = log(logger, Level.ERROR, null, message)
  @JvmStatic fun warn(logger: AdapterHolder, e: Throwable?, message: Function0<*>) = log(logger, Level.WARN, e, message)
  @JvmStatic fun error(logger: AdapterHolder, e: Throwable?, message: Function0<*>) = log(logger, Level.ERROR, e, message)
}
