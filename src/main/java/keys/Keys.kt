/*
 * KeySpecConfigurer lets a caller adjust a new key's spec builder; EncryptMessage builds its text
 * only when invoked, and throws for any case but 2.
 */
package keys

import android.security.keystore.KeyGenParameterSpec

/** The caller's change to a new key's spec. */
fun interface KeySpecConfigurer {
  fun invoke(builder: KeyGenParameterSpec.Builder)
}

/** Log message of an encryption: the sizes only. */
class EncryptMessage(val caseId: Int, val plain: ByteArray, val output: ByteArray) : () -> Any? {
  override fun invoke(): Any? = when (caseId) {
    2 -> "Encrypted ${plain.size} bytes into ${output.size} bytes"
    else -> error("Unknown case $caseId")
  }
}
