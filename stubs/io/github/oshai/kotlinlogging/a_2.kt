// Replacement for an outside class: kotlin-logging calls through AdapterHolder.logWithLevel.
package io.github.oshai.kotlinlogging

import app.support.AdapterHolder

object a_2 {
  private fun log(h: AdapterHolder, level: Level, e: Throwable?, message: Function0<*>) =
    h.logWithLevel(level) { it.message = message().toString(); it.cause = e }

  @JvmStatic fun b(h: AdapterHolder, message: Function0<*>) = log(h, Level.DEBUG, null, message)
  @JvmStatic fun d(h: AdapterHolder, message: Function0<*>) = log(h, Level.INFO, null, message)
  @JvmStatic fun f(h: AdapterHolder, message: Function0<*>) = log(h, Level.ERROR, null, message)
  @JvmStatic fun c(h: AdapterHolder, e: Throwable?, message: Function0<*>) = log(h, Level.WARN, e, message)
  @JvmStatic fun h(h: AdapterHolder, e: Throwable?, message: Function0<*>) = log(h, Level.ERROR, e, message)
}
