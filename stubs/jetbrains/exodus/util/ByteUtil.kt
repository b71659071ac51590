// Stand-in for the entity store's bit helpers.
package jetbrains.exodus.util

object ByteUtil {
    @JvmStatic
    fun shiftLeft(value: Int, bits: Int): Int = value shl bits

    @JvmStatic
    fun or(a: Int, b: Int): Int = a or b

    @JvmStatic
    fun and(a: Int, b: Int): Int = a and b

    @JvmStatic
    fun xor(a: Int, b: Int): Int = a xor b
}
