// Stand-in of the device key store: an in-memory "AndroidKeyStore" provider (KeyStore, KeyGenerator AES).
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory key store") {
  val aliasKeys = HashMap<String, SecretKey>()

  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Store", null, null) {
      override fun newInstance(p: Any?): Any = Store()
    })
    putService(object : Service(this, "KeyGenerator", "AES", "Generator", null, null) {
      override fun newInstance(p: Any?): Any = Generator()
    })
  }

  private fun no(): Nothing = throw UnsupportedOperationException()

  inner class Store : KeyStoreSpi() {
    override fun engineLoad(s: InputStream?, p: CharArray?) {}
    override fun engineGetKey(a: String, p: CharArray?): Key? = aliasKeys[a]
    override fun engineDeleteEntry(a: String) { aliasKeys.remove(a) }
    override fun engineContainsAlias(a: String) = a in aliasKeys
    override fun engineIsKeyEntry(a: String) = a in aliasKeys
    override fun engineAliases() = Collections.enumeration(aliasKeys.keys.toList())
    override fun engineSize() = aliasKeys.size
    override fun engineIsCertificateEntry(a: String) = false
    override fun engineGetCertificate(a: String): Certificate? = null
    override fun engineGetCertificateChain(a: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(c: Certificate): String? = null
    override fun engineGetCreationDate(a: String): Date = no()
    override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = no()
    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = no()
    override fun engineSetCertificateEntry(a: String, c: Certificate) = no()
    override fun engineStore(s: OutputStream?, p: CharArray?) = no()
  }

  inner class Generator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(p: AlgorithmParameterSpec, r: SecureRandom?) { spec = p as KeyGenParameterSpec }
    override fun engineInit(r: SecureRandom?) = no()
    override fun engineInit(n: Int, r: SecureRandom?) = no()
    override fun engineGenerateKey(): SecretKey {
      // This takes keySize exactly as given, while Android's generator picks a default size when
      // the spec leaves it unset.
      val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
      // SecretKeySpec returns its raw bytes from getEncoded, whereas keys from Android's key store
      // return null there.
      return SecretKeySpec(bytes, "AES").also { aliasKeys[spec.keystoreAlias] = it }
    }
  }
}
