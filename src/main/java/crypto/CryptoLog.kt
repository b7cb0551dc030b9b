/*
 * Crypto logging support: one shared AdapterHolder around the "crypto" logger, and message
 * producers that build their text only when invoked, naming a byte count or a key name; an unknown
 * case throws IllegalStateException.
 */
package crypto

import app.support.AdapterHolder
import java.util.logging.Logger

object CryptoLog {
  @JvmField
  val logger = AdapterHolder(Logger.getLogger("crypto"))
}

/** IV, then ciphertext and tag. */
class EncryptedData(@JvmField val bytes: ByteArray)

class BytesMessage(val bytes: ByteArray, val caseId: Int) : () -> Any? {
  override fun invoke(): Any? = when (caseId) {
    1 -> "Decrypting ${bytes.size} bytes"
    else -> error("Unknown case $caseId")
  }
}

class KeyMessage(val name: String, val caseId: Int) : () -> Any? {
  override fun invoke(): Any? = when (caseId) {
    1 -> "Failed to delete key $name"
    else -> error("Unknown case $caseId")
  }
}
