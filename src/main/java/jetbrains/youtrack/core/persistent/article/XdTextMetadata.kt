/*
 * Persistent records in the transient store, each marking a start and end offset inside a named
 * text field of an article and carrying a uuid and a resolved flag; the companion creates them
 * with a random uuid and finds one by article and uuid.
 */
package jetbrains.youtrack.core.persistent.article

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp

class XdTextMetadata(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdTextMetadata>("TextMetaData", TransientStoreContainer) {

        // Every new entry gets a fresh uuid before the caller's init runs
        override fun new(init: XdTextMetadata.() -> Unit) = super.new {
            uuid = UUID.randomUUID().toString()
            init()
        }

        /**
         * Both conditions must match, so a uuid belonging to another article returns null; with
         * several matches, firstOrNull returns one.
         */
        fun find(parent: XdBaseArticle, uuid: String): XdTextMetadata? {
            return XdTextMetadata.query(XdTextMetadata::parent eq parent and (XdTextMetadata::uuid eq uuid)).firstOrNull()
        }

    }

    /**
     * Links this entry as a child of the article's textMetadatas collection.
     */
    var parent: XdBaseArticle by xdParent(XdBaseArticle::textMetadatas)

    var textFieldName by xdRequiredStringProp()

    /**
     * Required, so the entity cannot be saved without both offsets set.
     */
    var startOffset by xdRequiredIntProp()

    var endOffset by xdRequiredIntProp()

    var uuid by xdRequiredStringProp()

    /**
     * Optional boolean, so it reads false until set.
     */
    var resolved by xdBooleanProp()
}
