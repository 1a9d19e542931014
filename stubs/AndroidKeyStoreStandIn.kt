/**
 * A plain stand-in for the device's AndroidKeyStore, which the JVM host lacks: Robolectric 4.18.1
 * registers no "AndroidKeyStore" JCA provider, so `MasterKeys.getOrCreate` (security-crypto) and
 * Tink's `AndroidKeystoreKmsClient` fail and the app's SavedAccountsStore keeps no accounts.
 *
 * It offers what those libraries use: a KeyStore "AndroidKeyStore" (load(null), containsAlias,
 * getKey, deleteEntry, aliases) and a KeyGenerator "AES" that takes an
 * android.security.keystore.KeyGenParameterSpec (read by reflection: alias and key size) and keeps
 * the key under its alias. Keys are plain in-memory AES keys, so the JVM's own
 * Cipher "AES/GCM/NoPadding" uses them the way Tink's AndroidKeystoreAesGcm does (init without an
 * IV picks a random 12-byte one). No hardware, no user authentication, nothing persisted.
 *
 * Call [install] once before the app starts; it is idempotent.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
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

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    private val keys = ConcurrentHashMap<String, Entry>()

    /** Registers the "AndroidKeyStore" provider unless one is registered already. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
        init {
            putService(Service(this, "KeyStore", NAME) { Store() })
            putService(Service(this, "KeyGenerator", "AES") { AesGenerator() })
        }
    }

    private class Service(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(p, type, algorithm, "stubs.AndroidKeyStoreStandIn\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey || key.encoded == null) throw KeyStoreException("Only secret keys with raw encoding are supported")
            keys[alias] = Entry(SecretKeySpec(key.encoded, key.algorithm), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Importing encoded keys is not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("InputStream not supported")
        }
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 128

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("Cannot initialize without a KeyGenParameterSpec parameter")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("Cannot initialize without a KeyGenParameterSpec parameter")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            fun get(name: String): Any? = runCatching { spec.javaClass.getMethod(name).invoke(spec) }.getOrNull()
            alias = get("getKeystoreAlias") as? String
                ?: throw InvalidAlgorithmParameterException("Unsupported params: ${spec.javaClass.name}")
            bits = (get("getKeySize") as? Int)?.takeIf { it > 0 } ?: 128
            if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported key size: $bits")
        }

        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("Not initialized")
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[a] = Entry(key, Date())
            return key
        }
    }
}
