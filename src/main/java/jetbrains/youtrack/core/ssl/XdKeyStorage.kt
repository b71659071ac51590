/*
 * Imports private and secret key entries from an external key store into a singleton storage
 * entity, whose own key store is kept as a JKS blob. A stream import first guesses the format by
 * trying JKS and then PKCS12 on a marked stream. It then hands the parsed KeyStore to the KeyStore
 * import. That import copies each key entry into a freshly loaded copy of the stored key store,
 * re-protects it with the default storage password and links new XdStorageEntry records to the
 * singleton. The blob is rewritten only after all entries are copied, so a failure part way leaves
 * the stored bytes unchanged.
 */
package jetbrains.youtrack.core.ssl

import java.io.IOException
import java.io.InputStream
import java.security.KeyStore

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdKeyStorage(entity: Entity) : XdStorage(entity) {
    companion object : XdSingletonEntityType<XdKeyStorage>("KeyStorage", TransientStoreContainer) {
        private val STORE_TYPES = listOf("JKS", "PKCS12")

        /**
         * Matches on the entry name, not on the keystore alias, and returns null when no child
         * entry of the singleton matches.
         */
        fun findKeyByNameOrNull(name: String): XdStorageEntry? = get().entries.filter { it.name eq name }.firstOrNull()

        /**
         * Runs when the singleton is first created, giving it its name and the bundled empty store
         * as its initial blob.
         */
        override fun XdKeyStorage.initSingleton() {
            initStorage("Key Storage")
        }
    }

    /**
     * Returns the set of imported entries, and an empty source returns an empty set without
     * touching the blob. When storageEntry is given, only one key entry is allowed, and it is
     * stored under that entry's alias.
     */
    fun `import`(src: KeyStore, password: String, storageEntry: XdStorageEntry? = null): Collection<XdStorageEntry>? {
        try {
            logger.info("Starting to import key store of type ${src.type}")

            // The store getter parses the blob afresh, so dest stays a private copy until
            // persistStore writes it back.
            val dest = store
            val aliases = src.aliases()
            if (!aliases.hasMoreElements()) {
                logger.info("Attempted to import empty key store")
                return HashSet()
            }

            val imported = HashSet<XdStorageEntry>()
            while (aliases.hasMoreElements()) {
                val loadedAlias = aliases.nextElement()
                // Certificate-only aliases are skipped, so only key entries count toward the
                // result.
                if (src.isKeyEntry(loadedAlias)) {
                    val newEntry = storageEntry ?: XdStorageEntry.new(loadedAlias)

                    val alias = newEntry.keystoreAlias
                    // The source password unlocks the entry, and the copy is locked with the
                    // default password that loadStore and persistStore also use.
                    dest.setEntry(alias,
                            src.getEntry(loadedAlias, KeyStore.PasswordProtection(password.toCharArray())),
                            KeyStore.PasswordProtection(XdStorage.DEFAULT_PASSWORD_CHARS))
                    logger.info("'$loadedAlias' key imported successfully" +
                            if (alias != loadedAlias) " under alias $alias" else "")
                    // A supplied entry is not added to the children, while each newly created one
                    // is. A second key entry for a supplied entry throws after it was set on dest,
                    // but dest is then never persisted.
                    if (storageEntry == null)
                        this.entries.add(newEntry);
                    else if (imported.size > 0)
                        throw LogicException("Keystore contains more than one entry")
                    imported.add(newEntry)
                }
            }

            if (imported.isEmpty()) {
                logger.info("Imported ${src.type} key store did not contain any private/secret key.")
                throw LogicException("Keystore contains no private keys")
            }

            persistStore(dest)
            logger.info("Imported ${src.type} key store. Number of imported private/secret keys: ${imported.size}")
            return imported
        } catch (e: Exception) {
            throw LogicException("Failed to import key store of type ${src.type}", e)
        }
    }

    fun `import`(content: InputStream, password: String, entry: XdStorageEntry?): Collection<XdStorageEntry>? {
        val store = guessTypeAndLoad(content, password)
        return `import`(store, password, entry)
    }

    // Tries each supported store type in turn, rewinding the stream after a failed attempt
    private fun guessTypeAndLoad(importStoreStream: InputStream, password: String): KeyStore {
        // The 10 MiB read limit bounds how far the stream can be rewound between attempts, and
        // reset needs a stream that supports mark.
        importStoreStream.mark(10 * 1024 * 1024)
        STORE_TYPES.forEach {
            try {
                return loadFromStream(importStoreStream, it, password)
            } catch (e: Exception) {
                logger.warn("Failed to import key store of type $it", e)
                try {
                    importStoreStream.reset()
                } catch (ioe: IOException) {
                    logger.error("Fail", ioe)
                }
            }
        }
        throw LogicException("Failed to import key store of unknown type")
    }
}
