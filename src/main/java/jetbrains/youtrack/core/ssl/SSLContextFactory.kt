/*
 * Builds a TLS SSLContext whose key managers come from the stored key store and whose trust
 * managers combine the JVM default trust store with the stored trust storage. Both kinds of
 * manager come from the JDK's default-algorithm factories. Each key manager is wrapped in
 * YouTrackKeyManager together with the optional key entry. Security exceptions raised during setup
 * are rethrown wrapped in a RuntimeException.
 */
package jetbrains.youtrack.core.ssl

import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

import mu.KLogging

private val logger = KLogging().logger("jetbrains.youtrack.core.ssl")

fun createSSLContext(key : XdStorageEntry? = null): SSLContext {
  return try {
    val sslContext = SSLContext.getInstance("TLS")
    val keyManagers = getKeyManagers(key)
    val trustManagers = trustManagersOf(XdTrustStorage.get())
    sslContext.init(keyManagers, trustManagers, SecureRandom())
    sslContext
  } catch (e: GeneralSecurityException) {
    throw RuntimeException(e)
  }
}

@Throws(GeneralSecurityException::class)
fun trustManagersOf(trustStorage: XdTrustStorage): Array<TrustManager> {
  // Passing null to TrustManagerFactory.init loads the JVM's default trust store.
  val globalManagers = getTrustManagers(null)
  val ytManagers = getTrustManagers(trustStorage.store)

  val allManagers = globalManagers.asList() + ytManagers.asList()
  val x509Managers = allManagers.filterIsInstance<X509TrustManager>()

  val nonX509Managers = allManagers - x509Managers
  // The usual case of one X.509 manager per factory gives two, which are merged so a chain trusted
  // by either store passes. With exactly one, it is used as is. With zero or more than two, the
  // X.509 managers are dropped and only the others remain.
  val combinedManagers = when (x509Managers.size) {
    1 -> nonX509Managers + x509Managers[0]
    2 -> nonX509Managers + CompositeTrustManager(x509Managers[0], x509Managers[1])
    else -> nonX509Managers
  }
  return combinedManagers.toTypedArray()
}

@Throws(GeneralSecurityException::class)
private fun getKeyManagers(key : XdStorageEntry?): Array<KeyManager> {
  val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
  // The key store is opened with the shared default password from XdStorage.
  kmf.init(XdKeyStorage.get().store, XdStorage.DEFAULT_PASSWORD_CHARS)
  // A key manager that is not X.509 is logged and then aborts construction with an
  // IllegalArgumentException.
  return kmf.keyManagers.map { km ->
    when(km) {
      is X509KeyManager -> YouTrackKeyManager(km, key)
      else -> {
        val msg = "Can not deal with KeyManager of type ${km::class.qualifiedName}"
        logger.error(msg)
        throw IllegalArgumentException(msg)
      }
    }
  }.toTypedArray()
}

@Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
private fun getTrustManagers(trustStore: KeyStore?): Array<TrustManager> {
  val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  trustManagerFactory.init(trustStore)
  // A null manager array is treated as empty.
  return trustManagerFactory.trustManagers ?: emptyArray()
}
