// Stand-in for the device's Android Keystore: a software "AndroidKeyStore" JCA provider holding
// AES keys in memory, with only what MasterKey and EncryptedSharedPreferences (Tink) call:
// KeyStore load/containsAlias/getKey/deleteEntry and an AES KeyGenerator taking a KeyGenParameterSpec.
// The keys never leave this process; AES/GCM itself runs in the JDK's own provider.
package tv.pelvara.stubs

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object SoftwareKeyStore {
	private const val NAME = "AndroidKeyStore"
	/**
	 * Keys live only in this map for the life of the process, unlike the Android Keystore, which
	 * keeps them across app restarts.
	 */
	internal val keys = ConcurrentHashMap<String, SecretKey>()

	/** Registers the provider (replacing one left by another class loader) before app code asks for it. */
	fun install() {
		if (Security.getProvider(NAME) is KeyStoreProvider) return
		Security.removeProvider(NAME)
		keys.clear()
		Security.addProvider(KeyStoreProvider())
	}

	class KeyStoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {
		init {
			put("KeyStore.$NAME", Store::class.java.name)
			put("KeyGenerator.AES", AesGenerator::class.java.name)
		}
	}

	class Store : KeyStoreSpi() {
		override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
		override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
		override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
		override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
		override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
		override fun engineSize() = keys.size
		override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
		override fun engineGetCertificate(alias: String): Certificate? = null
		override fun engineGetCreationDate(alias: String): Date? = null
		override fun engineIsCertificateEntry(alias: String) = false
		override fun engineGetCertificateAlias(cert: Certificate): String? = null
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
			throw UnsupportedOperationException()
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
			throw UnsupportedOperationException()
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
		override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
	}

	class AesGenerator : KeyGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null
		private var random = SecureRandom()

		override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
			spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
			if (random != null) this.random = random
		}

		override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
		override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

		override fun engineGenerateKey(): SecretKey {
			val params = checkNotNull(spec) { "not initialized" }
			// The spec's purposes, block modes and padding are ignored here, whereas the Android
			// Keystore enforces them on each use of the key.
			val size = if (params.keySize > 0) params.keySize else 256
			// The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike Android
			// Keystore keys, which never expose their material.
			val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
			keys[params.keystoreAlias] = key
			return key
		}
	}
}
