// Stand-in for the entity store's typed layer: listeners of an entity type's changes.
package kotlinx.dnq.listener

import jetbrains.exodus.database.ITransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdEntityListener<in XD : XdEntity>

fun <XD : XdEntity> ITransientChangesMultiplexer.addListener(entityType: XdEntityType<XD>, listener: XdEntityListener<XD>) =
        addListener(entityType.entityType, listener)
