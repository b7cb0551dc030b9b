/*
 * Encodes bytes as standard padded Base64 text; DEFAULT is one shared instance.
 */
package encoding

import java.util.Base64

class Base64Codec {
  fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  companion object {
    @JvmField
    val DEFAULT = Base64Codec()
  }
}
