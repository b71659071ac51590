/*
 * Encodes entity local ids as a stream of variable-length records and reads them back. Each record
 * is one length byte followed by that many bytes of the id, least significant byte first. The
 * serialize1 overloads and resetOrder write through serializeId and reuse one nine-byte buffer per
 * call. resetOrder pairs deserializeId with serializeId to copy a stream without one id.
 */
package jetbrains.youtrack.core.persistent.order

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jetbrains.exodus.entitystore.Entity

object EntityIdsSerializer {
    @Throws(IOException::class)
    fun serialize1(entities: Iterable<Entity>, os: OutputStream) {
        val buf = ByteArray(/*Long packed to byte*/8 + /*length*/1)
        for (entity in entities) {
            serializeId(entity.id.localId, os, buf)
        }
    }

    @Throws(IOException::class)
    fun serialize1(entities: Iterator<Entity?>, os: OutputStream) {
        val buf = ByteArray(/*Long packed to byte*/8 + /*length*/1)
        while (entities.hasNext()) {
            val entity = entities.next()
            // Null entities are skipped and write nothing.
            entity?.let { serializeId(it.id.localId, os, buf) }
        }
    }

    @Throws(IOException::class)
    fun serializeId(id: Long, out: OutputStream, buf: ByteArray) {
        var remaining = id
        var count = 0
        while (true) {
            count++
            buf[count] = remaining.toByte()/*just a byte*/
            remaining = remaining ushr 8
            if (remaining == 0L) break
        }
        buf[0] = count.toByte()/*length*/
        out.write(buf, 0, count + 1)
    }

    @Throws(IOException::class)
    fun deserializeId(inputStream: InputStream): Long {
        val size = inputStream.read()
        // End of stream before a length byte returns -1, which resetOrder treats as its stop
        // signal.
        if (size == -1) {
            return -1
        }
        var id: Long = 0
        var count = 0
        while (count < size) {
            val b = inputStream.read()
            id = id or (b.toLong() shl 8 * count++)
        }
        return id
    }

    @Throws(IOException::class)
    fun resetOrder(id: Long, inputStream: InputStream, out: OutputStream) {
        var nextId = deserializeId(inputStream)
        val buf = ByteArray(/*Long packed to byte*/8 + /*length*/1)
        while (nextId != -1L) {
            if (nextId != id) {
                serializeId(nextId, out, buf)
            }
            nextId = deserializeId(inputStream)
        }
    }
}
