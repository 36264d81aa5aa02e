// Stand-in for the maker's bintools library (Smartint): only the members the callers use.
package net.sylerio.bintools

/**
 * Variable-length integers: 7 bits per byte, least significant group first, the high bit set
 * on every byte but the last. Unsigned types are written as is; signed types are zigzag-mapped
 * first (0, -1, 1, -2, ... become 0, 1, 2, 3, ...), so small negative numbers stay short.
 */
object Smartint {
    fun encodeUnsigned(value: ULong): ByteArray {
        val out = ByteArray(10)
        var v = value
        var n = 0
        while (v >= 0x80u) {
            out[n++] = ((v and 0x7fu).toInt() or 0x80).toByte()
            v = v shr 7
        }
        out[n++] = v.toInt().toByte()
        return out.copyOf(n)
    }

    fun encodeSigned(value: Long): ByteArray = encodeUnsigned(((value shl 1) xor (value shr 63)).toULong())

    fun decodeUnsigned(ds: DataSource): ULong {
        var result = 0uL
        var shift = 0
        while (true) {
            val b = ds.readByte().toInt() and 0xff
            if (shift == 63 && b > 1) throw IllegalArgumentException("smartint overflow")
            result = result or ((b and 0x7f).toULong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift > 63) throw IllegalArgumentException("smartint overflow")
        }
    }

    fun decodeSigned(ds: DataSource): Long {
        val raw = decodeUnsigned(ds).toLong()
        return (raw ushr 1) xor -(raw and 1)
    }

    /** Reads one value of type [T] (Int, Long, Short, UInt, ULong or UShort). */
    inline fun <reified T : Any> decode(ds: DataSource): T = decodeAs(T::class, ds) as T

    @PublishedApi
    internal fun decodeAs(type: kotlin.reflect.KClass<*>, ds: DataSource): Any = when (type) {
        ULong::class -> decodeUnsigned(ds)
        UInt::class -> decodeUnsigned(ds).also { require(it <= UInt.MAX_VALUE.toULong()) { "smartint overflow" } }.toUInt()
        UShort::class -> decodeUnsigned(ds).also { require(it <= UShort.MAX_VALUE.toULong()) { "smartint overflow" } }.toUShort()
        Long::class -> decodeSigned(ds)
        Int::class -> decodeSigned(ds).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "smartint overflow" } }.toInt()
        Short::class -> decodeSigned(ds).also { require(it in Short.MIN_VALUE..Short.MAX_VALUE) { "smartint overflow" } }.toShort()
        else -> throw IllegalArgumentException("Smartint can't decode $type")
    }
}
