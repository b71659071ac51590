/*
 * Exercises the key storage and trust storage with real key stores. The JDK's keytool builds these
 * once per class in a temporary folder: one JKS file with an RSA key and one PKCS12 file with two
 * EC keys. Each test imports keys or certificates inside a transaction and compares what comes
 * back with certificates read straight from those files. The certificates are loaded lazily, after
 * the stores exist. The last checks build server and client SSL contexts from the storages and run
 * real TLS handshakes over the loopback interface.
 */
package jetbrains.youtrack.core.ssl

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

class SslTest {
    companion object {
        /**
         * Static, so every test in the class shares one folder, and it is filled once by
         * makeKeyStores.
         */
        @TempDir
        @JvmStatic
        lateinit var dir: File

        /** rsa.jks (JKS, "secret"): RSA key alpha; ec.p12 (PKCS12, "secret2"): EC keys beta and gamma. */
        @BeforeAll
        @JvmStatic
        fun makeKeyStores() {
            // Uses the keytool of the running JDK. The -J option passes a JVM flag to keytool's
            // own JVM, and the certificates are valid for two days. Each certificate carries the
            // loopback address that the handshake test connects to. Output is discarded so that a
            // full pipe cannot block the process.
            fun keytool(store: String, alias: String, vararg args: String) = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path,
                    "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-validity", "2", "-keystore", "$dir/$store", "-alias", alias, "-dname", "CN=$alias",
                    "-ext", "SAN=ip:127.0.0.1", *args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // The RSA process is started without waiting, so it runs while the two EC keys are
            // made one after the other, since both EC keys go into the same file.
            val rsa = keytool("rsa.jks", "alpha", "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-keyalg", "RSA", "-keysize", "2048")
            for (alias in listOf("beta", "gamma")) assertEquals(0, keytool("ec.p12", alias, "-storetype", "PKCS12", "-storepass", "secret2", "-keyalg", "EC").waitFor())
            // The RSA process is waited for last, and a zero exit code is required.
            assertEquals(0, rsa.waitFor())
        }
    }

    private val testStore = TestStore()

    @AfterEach
    fun close() = testStore.close()

    private fun file(name: String) = File(dir, name)
    /**
     * Imports into no particular entry (null) and returns the names of the imported keys sorted,
     * so the assertions do not depend on store order.
     */
    private fun importKeys(name: String, password: String) =
            XdKeyStorage.get().import(file(name).inputStream().buffered(), password, null)!!.map { it.name }.sorted()
    /**
     * The store type and password are chosen by file name to match what makeKeyStores wrote.
     */
    private fun cert(name: String, alias: String) = KeyStore.getInstance(if (name == "rsa.jks") "JKS" else "PKCS12")
            .apply { file(name).inputStream().use { load(it, (if (name == "rsa.jks") "secret" else "secret2").toCharArray()) } }
            .getCertificate(alias) as X509Certificate
    private val alphaCert by lazy { cert("rsa.jks", "alpha") }
    private val gammaCert by lazy { cert("ec.p12", "gamma") }
    /**
     * Base64 in lines of 64 characters, wrapped in certificate header and footer lines, the text
     * form that addTrustedCert accepts.
     */
    private fun pem(c: X509Certificate) = "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(c.encoded) + "\n-----END CERTIFICATE-----\n"

    @Test
    fun `keys imported from JKS and PKCS12 files are found by name, a wrong password is refused`() {
        transactional {
            assertEquals(listOf("alpha"), importKeys("rsa.jks", "secret"))
            assertEquals(listOf("beta", "gamma"), importKeys("ec.p12", "secret2"))
            // A wrong password surfaces as LogicException for both store types.
            assertThrows<LogicException> { importKeys("rsa.jks", "wrong") }
            assertThrows<LogicException> { importKeys("ec.p12", "wrong") }
            val gamma = XdKeyStorage.findKeyByNameOrNull("gamma")!!
            assertTrue(gamma.getKey() is PrivateKey)
            assertEquals(gammaCert, gamma.getCertificate())
            assertNull(XdKeyStorage.findKeyByNameOrNull("delta"))
        }
    }

    @Test
    fun `a key goes into a given entry, a store without keys or a second key for one entry fails`() {
        // Holds a certificate entry but no private key.
        val certsOnly = KeyStore.getInstance("JKS").apply { load(null); setCertificateEntry("c", alphaCert) }
        val keys = KeyStore.getInstance("PKCS12").apply { file("ec.p12").inputStream().use { load(it, "secret2".toCharArray()) } }
        transactional {
            val storage = XdKeyStorage.get()
            // An empty store imports to an empty list rather than failing.
            assertTrue(storage.import(KeyStore.getInstance("JKS").apply { load(null) }, "x")!!.isEmpty())
            // The reason is carried in the cause of the LogicException, not in its own message.
            assertEquals("Keystore contains no private keys", assertThrows<LogicException> { storage.import(certsOnly, "x") }.cause!!.message)
            val entry = XdStorageEntry.new("one").also { storage.entries.add(it) }
            storage.import(file("rsa.jks").inputStream().buffered(), "secret", entry)
            assertEquals("Keystore contains more than one entry",
                    assertThrows<LogicException> { storage.import(keys, "secret2", entry) }.cause!!.message)
            // The key was stored under the entry's name "one", not under its original alias alpha,
            // and the refused import added nothing.
            assertEquals(listOf("one"), storage.store.aliases().toList())
            assertEquals(alphaCert, entry.getCertificate())
        }
    }

    @Test
    fun `trusted certificates are added from a stream, text and a trust store file, a taken alias is refused`() {
        val trustFile = file("trust.p12")
        KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("from-file", gammaCert) }
                .let { ks -> trustFile.outputStream().use { ks.store(it, "tpw".toCharArray()) } }
        transactional {
            val trust = XdTrustStorage.get()
            // Adds the certificate as raw DER bytes; the next addition uses PEM text.
            val byStream = trust.addTrustedCert(alphaCert.encoded.inputStream(), "alpha", null)!!
            assertEquals(alphaCert, byStream.getCertificate())
            assertEquals(gammaCert, trust.addTrustedCert(pem(gammaCert), "gamma", null)!!.getCertificate())
            // The alias alpha is taken, so this is refused, and the next line shows that the
            // stored certificate was not replaced.
            assertThrows<IllegalArgumentException> { trust.addTrustedCert(pem(gammaCert), "alpha", null) }
            assertEquals(alphaCert, byStream.getCertificate())
            trust.addTrustedCerts(trustFile, "tpw")
            // A missing trust store file neither throws nor adds anything, as the alias check
            // below shows.
            trust.addTrustedCerts(file("missing.p12"), "tpw")
            assertEquals(setOf("alpha", "gamma", "from-file"), trust.store.aliases().toList().toSet())
            assertEquals(setOf("alpha", "gamma", "from-file"), trust.entries.toList().map { it.name }.toSet())
            // Deleting the entry also removes its alias from the backing store.
            byStream.delete()
            assertFalse(trust.store.containsAlias("alpha"))
        }
        // Text that does not parse as a certificate fails with LogicException and fails its whole
        // transaction.
        assertThrows<LogicException> { transactional { XdTrustStorage.get().addTrustedCert("not a certificate", "bad", null) } }
    }

    @Test
    fun `the trust managers accept what the JVM default or the trust storage accepts`() {
        // Passing a null KeyStore makes the factory use the JVM's default trusted certificates.
        val default = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().single()
        // An RSA certificate from the JVM's trusted set, used as a certificate that only the
        // default trusts.
        val root = default.acceptedIssuers.first { it.publicKey.algorithm == "RSA" }
        transactional {
            XdTrustStorage.get().addTrustedCert(pem(alphaCert), "alpha", null)
            // The storage yields a single trust manager that combines the JVM default with the
            // storage's own certificates.
            val tm = trustManagersOf(XdTrustStorage.get()).single() as CompositeTrustManager
            tm.checkServerTrusted(arrayOf(root), "RSA")
            // alphaCert is trusted only because it was added to the trust storage above.
            tm.checkServerTrusted(arrayOf(alphaCert), "RSA")
            tm.checkClientTrusted(arrayOf(alphaCert), "RSA")
            // gamma is in neither the JVM defaults nor the trust storage, so it is refused for
            // both server and client checks.
            assertThrows<CertificateException> { tm.checkServerTrusted(arrayOf(gammaCert), "EC") }
            assertThrows<CertificateException> { tm.checkClientTrusted(arrayOf(gammaCert), "EC") }
            // The accepted issuers are the JVM's set plus the one added certificate.
            assertEquals(default.acceptedIssuers.size + 1, tm.acceptedIssuers.size)
        }
    }

    /**
     * Runs one handshake between a server and a client context and returns the certificate the
     * server presented, as the client sees it.
     */
    private fun handshake(server: SSLContext, client: SSLContext): X509Certificate {
        // Port 0 picks a free port, the backlog is 1 and the socket is bound to loopback only.
        val serverSocket = server.serverSocketFactory.createServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        val pool = Executors.newSingleThreadExecutor()
        try {
            // Keeps accept from blocking forever if the client never connects.
            serverSocket.soTimeout = 10000
            // Server-side failures are swallowed so that the client's handshake exception is what
            // the test sees.
            pool.submit { serverSocket.accept().use { runCatching { (it as SSLSocket).startHandshake(); it.outputStream.flush() } } }
            (client.socketFactory.createSocket("127.0.0.1", serverSocket.localPort) as SSLSocket).use {
                it.startHandshake()
                return it.session.peerCertificates[0] as X509Certificate
            }
        } finally {
            serverSocket.close()
            // shutdownNow interrupts the server task if it is still running when the client side
            // returns or fails.
            pool.shutdownNow()
        }
    }

    @Test
    fun `a TLS handshake shows only the chosen key and fails for a certificate trusted by neither`() {
        // The contexts are built inside the transaction, but the handshakes run after it has
        // closed.
        val (alpha, beta, client) = transactional {
            importKeys("rsa.jks", "secret")
            importKeys("ec.p12", "secret2")
            XdTrustStorage.get().addTrustedCert(pem(alphaCert), "alpha-cert", null)
            val alpha = XdKeyStorage.findKeyByNameOrNull("alpha")!!
            // The SunX509 manager covers every key in the storage (alpha, beta and gamma); the
            // wrapper restricts it to alpha.
            val km = YouTrackKeyManager(KeyManagerFactory.getInstance("SunX509")
                    .apply { init(XdKeyStorage.get().store, XdStorage.DEFAULT_PASSWORD_CHARS) }.keyManagers[0] as X509KeyManager, alpha)
            // Asked for EC keys, the wrapper still offers alpha, which is RSA, so it returns the
            // chosen key whatever the key type.
            assertEquals(listOf("alpha"), km.getServerAliases("EC", null).toList())
            // The private key of any alias other than the chosen one is refused.
            assertThrows<IllegalArgumentException> { km.getPrivateKey("beta") }
            // The three values are a server context for alpha, a server context for beta and a
            // client context built without arguments.
            Triple(SSLContextFactoryImpl().createContext(alpha.entity),
                    createSSLContext(XdKeyStorage.findKeyByNameOrNull("beta")), createSSLContext())
        }
        assertEquals(alphaCert, handshake(alpha, client))
        // beta is self-signed and in neither the JVM defaults nor the trust storage, so the client
        // refuses it.
        assertThrows<SSLHandshakeException> { handshake(beta, client) }
    }

    @Test
    fun `publicKeyAlgorithm gives RSA with its size and EC`() {
        // The RSA size 2048 comes from the -keysize given to keytool; the EC key shows no size.
        assertEquals("RSA(2048)", alphaCert.publicKeyAlgorithm)
        assertEquals("EC", gammaCert.publicKeyAlgorithm)
    }
}
