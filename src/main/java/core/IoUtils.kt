/*
 * streamToString reads the stream to its end as UTF-8 and leaves it open; closeOrLog ignores null
 * and logs, rather than rethrows, an IOException.
 */
package core

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

object IoUtils {
  @JvmStatic
  fun streamToString(stream: InputStream): String = String(stream.readBytes(), Charsets.UTF_8)

  @JvmStatic
  fun closeOrLog(closeable: Closeable?, message: String) {
    try {
      closeable?.close()
    } catch (e: IOException) {
      Log.e("FirebaseCrashlytics", message, e)
    }
  }
}
