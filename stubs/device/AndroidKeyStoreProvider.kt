// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose KeyStore is kept in memory and whose AES KeyGenerator takes a
// KeyGenParameterSpec and keeps the key under its alias. The cipher itself is the JVM's.
// The app never installs it; the start and the tests do, and remove it after.
package device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
    init {
        // Building a provider empties the shared key map, so each installation starts with no
        // keys. On a device, keystore keys outlive the process.
        stored.clear()
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            // The bytes sit in an ordinary SecretKeySpec whose getEncoded returns them, and the
            // spec's purposes and modes are not enforced. A real AndroidKeyStore key gives null
            // from getEncoded.
            val bytes = ByteArray(spec.keySize / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { stored[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val stored = ConcurrentHashMap<String, SecretKey>()
    }
}
