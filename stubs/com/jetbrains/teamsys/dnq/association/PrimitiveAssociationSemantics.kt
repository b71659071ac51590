// Stand-in for the entity store's property helpers: writes a blob of an entity.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import java.io.InputStream

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun setBlob(entity: Entity, blobName: String, stream: InputStream) = (entity as PersistentEntity).setBlob(blobName, stream)
}
