/*
 * Implements IdsSerializer by passing each call and its arguments unchanged to the matching
 * EntityIdsSerializer function, which does the actual serializing and order resetting.
 */
package jetbrains.youtrack.core.persistent.order

import java.io.InputStream
import java.io.OutputStream

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.IdsSerializer

class IdsSerializerImpl : IdsSerializer {
  override fun serialize1(entities: Iterator<Entity>, os: OutputStream) {
    EntityIdsSerializer.serialize1(entities, os)
  }

  override fun resetOrder(id: Long, `in`: InputStream, out: OutputStream) {
    EntityIdsSerializer.resetOrder(id, `in`, out)
  }
}
