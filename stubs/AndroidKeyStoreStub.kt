// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes
// KeyGenParameterSpec. Installed by the start and by the tests only, never by the app.
package com.brarezo.ucprepeat

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Keystore stand-in") {
    init { put("KeyStore.AndroidKeyStore", Keys::class.java.name); put("KeyGenerator.AES", Generator::class.java.name) }

    class Keys : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("Not initialized")
            // In this stub getEncoded exposes the random key bytes, and the spec's purposes and
            // authentication settings are ignored. Android Keystore keys are not exportable and
            // enforce those settings.
            return SecretKeySpec(ByteArray(s.keySize.takeIf { it > 0 }?.div(8) ?: 32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        /**
         * Keys live only in this process's memory and install clears them, while the Android
         * Keystore keeps them across restarts.
         */
        private val keys = HashMap<String, SecretKey>()
        fun install() { Security.removeProvider("AndroidKeyStore"); keys.clear(); Security.addProvider(AndroidKeyStoreStub()) }
    }
}
