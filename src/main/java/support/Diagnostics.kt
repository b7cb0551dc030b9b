/*
 * debug formats with String.format before Log.d, so mismatched format arguments throw; hardAssert
 * throws IllegalStateException when the condition is false.
 */
package support

import android.util.Log

/** Debug logging and internal assertions of the store and its queue. */
object Diagnostics {
  @JvmStatic
  fun debug(tag: String, format: String, vararg args: Any?) {
    Log.d(tag, String.format(format, *args))
  }

  @JvmStatic
  fun hardAssert(message: String, condition: Boolean) {
    if (!condition) throw IllegalStateException("INTERNAL ASSERTION FAILED: $message")
  }
}
