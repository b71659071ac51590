/*
 * Stores one named entry of a parent XdStorage and looks up its certificate and key in that
 * storage's keystore by keystoreAlias. new sets both name and keystoreAlias to the same alias, and
 * destroying an entry first hands its alias back to the parent.
 */
package jetbrains.youtrack.core.ssl

import java.security.Key
import java.security.cert.Certificate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.ssl.XdStorage.Companion.DEFAULT_PASSWORD_CHARS

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", TransientStoreContainer) {

        /**
         * Declares a single composite index over the name and keystoreAlias pair.
         */
        override val compositeIndices: List<List<KProperty1<XdStorageEntry, *>>>
            get() = listOf(listOf(XdStorageEntry::name, XdStorageEntry::keystoreAlias))

        fun new(alias: String, init: XdStorageEntry.() -> Unit = {}) =
            super.new {
                name = alias
                keystoreAlias = alias
                // init runs after both alias fields are set, so it can override either of them.
                init()
            }

    }

    var name by xdRequiredStringProp()
    var keystoreAlias by xdStringProp()
    var storage: XdStorage by xdParent(XdStorage::entries)

    override fun destructor() {
        // Runs before super.destructor, while the parent link can still be read.
        storage.removeEntry(this.keystoreAlias)
        super.destructor()
    }

    fun getCertificate(): Certificate? {
        return storage.getCertificate(this.keystoreAlias)
    }

    fun getKey(): Key {
        return storage.store.getKey(this.keystoreAlias, DEFAULT_PASSWORD_CHARS)
    }
}
