/*
 * Checks AdapterHolder's AES-GCM encrypt and decrypt and its keystore key creation. cipher builds
 * a new GCM cipher with a 128-bit tag and a 12-byte nonce of one repeated byte, so decrypting with
 * another byte uses a different nonce.
 */
package app.support

import crypto.CryptoLog
import java.security.Security
import java.util.logging.*
import javax.crypto.*
import javax.crypto.spec.*
import keystore.*
import org.junit.*
import org.junit.Assert.*

class CryptoJobsTest {
  fun cipher(mode: Int, iv: Byte = 1) = Cipher.getInstance("AES/GCM/NoPadding").apply {
    init(mode, SecretKeySpec(ByteArray(16), "AES"), GCMParameterSpec(128, ByteArray(12) { iv }))
  }

  fun decrypt(data: ByteArray, iv: Byte = 1) = AdapterHolder.decrypt(data, cipher(Cipher.DECRYPT_MODE, iv))

  @Test fun decryptUndoesEncryptAndLogsSizes() {
    val logs = mutableListOf<String>()
    val logger = CryptoLog.logger.target as Logger
    logger.level = Level.ALL
    // Collects each message and returns false so nothing is printed.
    logger.filter = Filter { logs += it.message; false }
    val data = AdapterHolder.encrypt("hello", cipher(Cipher.ENCRYPT_MODE)).bytes
    assertEquals("hello", decrypt(data))
    logger.filter = null
    // GCM turns 5 bytes of text into 21 with its 16-byte tag; the other 12 equal the nonce length.
    assertEquals(listOf("Encrypted 5 bytes into 33 bytes", "Decrypting 33 bytes"), logs)
  }

  @Test fun decryptFailsOnOtherIvShortInputOrChangedByte() {
    val data = AdapterHolder.encrypt("hello", cipher(Cipher.ENCRYPT_MODE)).bytes
    assertThrows(IllegalStateException::class.java) { decrypt(data, iv = 2) }
    // Input of 11 bytes, fewer than the 12 nonce bytes, fails on an index.
    assertThrows(IndexOutOfBoundsException::class.java) { decrypt(data.copyOf(11)) }
    // Changing one byte must make the tag check fail.
    data[20]++
    assertThrows(AEADBadTagException::class.java) { decrypt(data) }
  }

  @Test fun keyMadeOnceUntilDeleted() {
    val provider = AndroidKeyStoreProvider()
    // Removed in finally so later tests never see this provider.
    Security.addProvider(provider)
    try {
      var runs = 0
      val holder = AdapterHolder { runs++; it.setKeySize(128) }
      val key = holder.getOrCreateSecretKey("k")
      assertEquals(16, key.encoded.size)
      assertEquals(setOf("_CM_k"), provider.aliasKeys.keys)
      assertSame(key, holder.getOrCreateSecretKey("k"))
      // The second call reuses the key, so the setup block ran once.
      assertEquals(1, runs)
      AdapterHolder.deleteKey("k")
      assertNotSame(key, holder.getOrCreateSecretKey("k"))
      assertEquals(2, runs)
    } finally {
      Security.removeProvider(provider.name)
    }
  }
}
