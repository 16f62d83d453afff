// STAND-IN for the device's "AndroidKeyStore" (no such provider exists on the JVM / under Robolectric).
// Not part of the app: the start (AppStart) and the tests install it before the app first opens ManagerPrefs.
package com.example.screenx.manager.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * JVM stand-in for Android's "AndroidKeyStore" JCA provider: an in-memory KeyStore plus an AES KeyGenerator
 * that accepts android.security.keystore.KeyGenParameterSpec and stores the key under its keystore alias.
 * The spec is read reflectively so the provider works whichever class loader loaded it (see install()).
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in for JVM tests") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /** Process-wide key table shared by every KeyStore instance of this provider class. */
        val keys: MutableMap<String, Key> = ConcurrentHashMap()

        /** Replaces any earlier registration (possibly made from another Robolectric sandbox class loader). */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // params is an android.security.keystore.KeyGenParameterSpec; read it reflectively (class-loader agnostic)
            val spec = requireNotNull(params) { "KeyGenParameterSpec required" }
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            if (size > 0) bits = size
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val a = checkNotNull(alias) { "not initialised" }
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[a] = key
            return key
        }
    }
}
