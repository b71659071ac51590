/*
 * Wraps an X509KeyManager so that only the keystore alias of one configured storage entry is
 * offered or usable. Every alias choice or listing returns that alias. Key and chain lookups go to
 * the delegate only after checkAlias confirms the requested alias matches it.
 */
package jetbrains.youtrack.core.ssl

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.X509KeyManager

class YouTrackKeyManager(private val delegate: X509KeyManager, storageEntry: XdStorageEntry?) : X509KeyManager {
    /**
     * Null when no entry is given. The choose methods then return null, the alias arrays hold one
     * null element, and every lookup fails checkAlias.
     */
    private val alias: String? = storageEntry?.keystoreAlias

    // Only the alias of the configured storage entry may be used
    private fun checkAlias(alias: String) {
        require(alias == this.alias) { "No entry under alias '" + alias + "' or it's illegal to use it in this context" }
    }

    override fun getPrivateKey(alias: String): PrivateKey {
        checkAlias(alias)
        return delegate.getPrivateKey(alias)
    }

    override fun getCertificateChain(alias: String): Array<X509Certificate> {
        checkAlias(alias)
        return delegate.getCertificateChain(alias)
    }

    override fun chooseServerAlias(keyType: String, issuers: Array<Principal>?, socket: Socket): String? {
        return alias
    }

    override fun getServerAliases(keyType: String, issuers: Array<Principal>?): Array<String?> {
        return arrayOf(alias)
    }

    override fun chooseClientAlias(keyTypes: Array<String>, issuers: Array<Principal>?, socket: Socket): String? {
        return alias
    }

    override fun getClientAliases(keyType: String, issuers: Array<Principal>?): Array<String?> {
        return arrayOf(alias)
    }
}
