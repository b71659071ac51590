/*
 * Keeps a Java key store as a blob on a uniquely named entity, together with child XdStorageEntry
 * records. The blob is always read as JKS with the single default password. loadStore, the store
 * getter and getCertificate therefore each parse a fresh KeyStore from the bytes, and changes to
 * it last only once persistStore serializes it back. initStorage seeds the blob from a bundled
 * empty store resource.
 */
package jetbrains.youtrack.core.ssl

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp

import mu.KLoggable

open class XdStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorage>("Storage", TransientStoreContainer), KLoggable {
        const val DEFAULT_PASSWORD = "123456"
        val DEFAULT_PASSWORD_CHARS = DEFAULT_PASSWORD.toCharArray()
        override val logger = logger()

        fun XdStorage.initStorage(name: String) {
            this.name = name
            // The classpath resource stream becomes the initial blob content.
            this.storageBytes = this.entity.javaClass.classLoader.getResourceAsStream("jetbrains/youtrack/keystore/empty.store")
        }
    }

    var name by xdRequiredStringProp(unique = true)

    var storageBytes by xdBlobProp()

    val entries by xdChildren0_N(XdStorageEntry::storage)

    val store: KeyStore
        get() {
            // The non-null assertion holds because loadStore either returns a store or throws.
            return this.loadStore()!!
        }

    fun loadStore(): KeyStore? {
        try {
            // A null blob makes KeyStore.load create an empty store instead of failing.
            return loadFromStream(this.storageBytes, "JKS", DEFAULT_PASSWORD)
        } catch (e: Exception) {
            throw LogicException("Error initializing a store", e)
        }
    }

    public fun removeEntry(alias: String?) {
        try {
            val store = loadStore()
            store?.deleteEntry(alias)
            // Only the listed checked key store and I/O failures are converted here. The
            // LogicException from loadStore passes through unchanged.
            persistStore(store ?: return)
        } catch (e: KeyStoreException) {
            reportFailedToRemove(e, alias)
        } catch (e: NoSuchAlgorithmException) {
            reportFailedToRemove(e, alias)
        } catch (e: CertificateException) {
            reportFailedToRemove(e, alias)
        } catch (e: IOException) {
            reportFailedToRemove(e, alias)
        }
    }

    private fun reportFailedToRemove(e: Exception, alias: String?) {
        throw LogicException("Failed to remove entry under name ${alias ?: ""}", e)
    }

    fun persistStore(store: KeyStore) {
        val out = ByteArrayOutputStream()
        // Writing with the default password keeps the bytes readable by loadStore.
        store.store(out, DEFAULT_PASSWORD_CHARS)
        out.close()

        val input = ByteArrayInputStream(out.toByteArray());
        // Replaces the storageBytes blob through the association API with the serialized bytes.
        PrimitiveAssociationSemantics.setBlob(this.entity, "storageBytes", input)
        input.close()
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, IOException::class)
    protected open fun loadFromStream(stream: InputStream?, type: String?, password: String): KeyStore {
        val store = KeyStore.getInstance(type)
        store.load(stream, password.toCharArray())
        return store
    }
    
    internal fun getCertificate(alias: String?): Certificate? {
        val ks = this.loadStore()
        try {
            // KeyStore.getCertificate returns null for an unknown alias. The KeyStoreException it
            // throws for an unloaded store is logged and also turned into null.
            return ks?.getCertificate(alias)
        } catch (e: KeyStoreException) {
            logger.error("The keystore has not been loaded", e)
            return null
        }
    }
}
