/*
 * Host logging: a MeasurementHost may carry a HostLog, checkInitialized rejects a missing one, and
 * each LogChannel prints through android.util.Log at its fixed priority.
 */
package measure

import android.os.Bundle
import android.util.Log
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

class HostComponent(@JvmField val owner: MeasurementHost)

class MeasurementHost(@JvmField val log: HostLog?) {
  companion object {
    @OptIn(ExperimentalContracts::class)
    @JvmStatic
    fun checkInitialized(x: HostLog?) {
      // The contract lets callers treat x as non-null after this returns.
      contract { returns() implies (x != null) }
      if (x == null) throw IllegalStateException("Component not created")
    }
  }
}

/** The host's log channels, one per priority and kind. */
class HostLog {
  @JvmField val debug = LogChannel(Log.DEBUG)
  @JvmField val error = LogChannel(Log.ERROR)
  @JvmField val errorServiceOnly = LogChannel(Log.ERROR, serviceOnly = true)
  @JvmField val errorNotMonitored = LogChannel(Log.ERROR, monitored = false)
  @JvmField val verbose = LogChannel(Log.VERBOSE)
  @JvmField val warning = LogChannel(Log.WARN)
  @JvmField val warningServiceOnly = LogChannel(Log.WARN, serviceOnly = true)
  @JvmField val warningNotMonitored = LogChannel(Log.WARN, monitored = false)
  @JvmField val info = LogChannel(Log.INFO)
}

/** Writes to android.util.Log (tag "FA") at [priority]: the message, then ": " and the arguments. */
class LogChannel(@JvmField val priority: Int, @JvmField val serviceOnly: Boolean = false, @JvmField val monitored: Boolean = true) {
  fun logOne(a: Any?, msg: String?) = write(msg, a)
  fun logTwo(a: Any?, b: Any?, msg: String?) = write(msg, a, b)
  /**
   * Unlike logOne and logTwo, the message comes first here; mixing them up prints an argument as
   * the message.
   */
  fun logThree(msg: String?, a: Any?, b: Any?, c: Any?) = write(msg, a, b, c)
  fun log(msg: String?) = write(msg)

  private fun write(msg: String?, vararg args: Any?) {
    // With no arguments the message prints alone, null as "null"; logTwo(1, "x", "Saved") prints
    // "Saved: 1, x".
    Log.println(priority, "FA", if (args.isEmpty()) "$msg" else "$msg: " + args.joinToString(", "))
  }
}

interface ClientErrorLogger {
  fun logClientError(origin: String?, name: String?, bundle: Bundle?)
}
