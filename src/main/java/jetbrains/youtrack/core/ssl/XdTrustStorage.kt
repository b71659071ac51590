/*
 * Singleton trust storage that imports X.509 certificates into its keystore and keeps each one as
 * a child XdStorageEntry. addTrustedCert loads the keystore and refuses an alias already in use
 * unless an existing entry is passed for reuse. It then parses the certificate, stores it under
 * the entry's keystoreAlias, persists the keystore and links the entry. The String overload and
 * the bulk file import both end up in it, and security or I/O failures are rethrown as
 * LogicException.
 */
package jetbrains.youtrack.core.ssl

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.cert.CertificateFactory

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.l10n.localizer

import kotlinx.dnq.singleton.XdSingletonEntityType

class XdTrustStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdSingletonEntityType<XdTrustStorage>("TrustStorage", TransientStoreContainer) {
        override fun XdTrustStorage.initSingleton() {
            initStorage("Trust Storage")
        }
    }

    fun addTrustedCert(cert: InputStream, alias: String, storageEntry: XdStorageEntry?): XdStorageEntry? {
        return try {
            val store = loadStore()
            if (store == null) {
                reportFailedToAdd(IllegalStateException("store is null"))
                return null
            } else {
                // A new alias must be absent from the keystore. Passing an existing storageEntry
                // skips this check, so setCertificateEntry overwrites the certificate under that
                // alias.
                require(storageEntry != null || !store.containsAlias(alias)) {
                    localizer.localizedMsg(
                        "TrustStorage.Alias_{0}_is_already_in_use",
                        alias
                    )
                }
                val newEntry = storageEntry ?: XdStorageEntry.new(alias)
                val cf = CertificateFactory.getInstance("X.509")
                val certificate = cf.generateCertificate(cert)
                store.setCertificateEntry(newEntry.keystoreAlias, certificate)
                // The keystore is persisted before the entry joins entries, so a failed write
                // leaves entries unchanged.
                persistStore(store)
                entries.add(newEntry)
                newEntry
            }
        } catch (e: GeneralSecurityException) {
            // reportFailedToAdd always throws, so the null after it is never returned.
            reportFailedToAdd(e)
            null
        } catch (e: IOException) {
            reportFailedToAdd(e)
            null
        }
    }

    fun addTrustedCert(cert: String, alias: String, storageEntry: XdStorageEntry?): XdStorageEntry? {
        // Kotlin's toByteArray encodes the text as UTF-8 before parsing.
        return addTrustedCert(ByteArrayInputStream(cert.toByteArray()), alias, storageEntry)
    }


    private fun reportFailedToAdd(e: Exception) {
        throw LogicException("Failed to add trusted certificate", e)
    }

    fun addTrustedCerts(trustStore: File, storePassword: String) {
        if (trustStore.exists()) {
            val keystore = loadFromStream(
                FileInputStream(trustStore),
                KeyStore.getDefaultType(),
                storePassword
            )
            val aliases = keystore.aliases()
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement();
                val certificate = keystore.getCertificate(alias);
                // Each certificate is re-added from its encoded bytes with no existing entry. An
                // alias already present in the trust storage therefore fails the require check,
                // and that exception escapes and ends the loop.
                addTrustedCert(ByteArrayInputStream(certificate.encoded), alias, null);
                logger.debug("Trusted certificate " + alias + " imported from auxiliary truststore " + trustStore.absolutePath);
            }
        } else {
            logger.warn("Auxiliary truststore " + trustStore.absolutePath + " does not exist, skipping");
        }
    }
}
