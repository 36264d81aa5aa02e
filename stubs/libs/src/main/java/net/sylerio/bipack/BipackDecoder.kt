// Stand-in for the maker's bipack library (decoder): only the members the callers use.
package net.sylerio.bipack

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import net.sylerio.bintools.DataSource
import net.sylerio.bintools.Smartint
import net.sylerio.bintools.toDataSource

/** Reads what [BipackEncoder] writes. */
class BipackDecoder private constructor(
    private val src: DataSource,
    private val sequential: Boolean = false,
    private val fieldLimit: Int = Int.MAX_VALUE,
) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()

    private var nextIndex = 0
    private var unsignedNext = false
    private var fixedNext = false

    override fun decodeSequentially(): Boolean = sequential

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        if (nextIndex >= minOf(descriptor.elementsCount, fieldLimit)) return CompositeDecoder.DECODE_DONE
        val index = nextIndex++
        val annotations = descriptor.getElementAnnotations(index)
        unsignedNext = annotations.any { it is Unsigned }
        fixedNext = annotations.any { it is Fixed }
        return index
    }

    override fun decodeCollectionSize(descriptor: SerialDescriptor): Int = readSize()

    private fun readSize(): Int {
        val size = Smartint.decodeUnsigned(src)
        if (size > Int.MAX_VALUE.toULong()) throw IllegalArgumentException("bipack size too large: $size")
        return size.toInt()
    }

    private fun readFixed(width: Int): Long {
        var v = 0L
        repeat(width) { v = (v shl 8) or (src.readByte().toLong() and 0xff) }
        return v
    }

    /** Returns the raw 64-bit value; the caller narrows it to its own width. */
    private fun readNumber(width: Int): Long {
        val v = when {
            fixedNext -> readFixed(width)
            unsignedNext -> Smartint.decodeUnsigned(src).toLong()
            else -> Smartint.decodeSigned(src)
        }
        unsignedNext = false
        fixedNext = false
        return v
    }

    override fun decodeInline(descriptor: SerialDescriptor): Decoder {
        if (descriptor.serialName in BipackEncoder.UNSIGNED_TYPES) unsignedNext = true
        return this
    }

    override fun decodeNotNullMark(): Boolean = src.readByte() != 0.toByte()
    override fun decodeNull(): Nothing? = null
    override fun decodeBoolean(): Boolean = src.readByte() != 0.toByte()
    override fun decodeByte(): Byte = src.readByte().also { unsignedNext = false; fixedNext = false }
    override fun decodeShort(): Short = readNumber(2).toShort()
    override fun decodeInt(): Int = readNumber(4).toInt()
    override fun decodeLong(): Long = readNumber(8)
    override fun decodeFloat(): Float = Float.fromBits(readFixed(4).toInt())
    override fun decodeDouble(): Double = Double.fromBits(readFixed(8))
    override fun decodeChar(): Char = Smartint.decodeUnsigned(src).toInt().toChar()
    override fun decodeString(): String = src.readBytes(readSize()).decodeToString()
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int {
        val index = readSize()
        if (index >= enumDescriptor.elementsCount) {
            throw IllegalArgumentException("bad ordinal $index for ${enumDescriptor.serialName}")
        }
        return index
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> decodeSerializableValue(deserializer: DeserializationStrategy<T>): T =
        when {
            deserializer === BipackEncoder.BYTES -> src.readBytes(readSize()) as T
            deserializer === BipackEncoder.UBYTES -> src.readBytes(readSize()).asUByteArray() as T
            else -> super.decodeSerializableValue(deserializer)
        }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        unsignedNext = false
        fixedNext = false
        return when (descriptor.kind) {
            StructureKind.LIST, StructureKind.MAP -> BipackDecoder(src, sequential = true)
            else -> if (BipackEncoder.isExtendable(descriptor)) {
                val count = readSize()
                val body = src.readBytes(readSize())
                BipackDecoder(body.toDataSource(), fieldLimit = count)
            } else {
                BipackDecoder(src)
            }
        }
    }

    companion object {
        fun <T> decode(deserializer: DeserializationStrategy<T>, bytes: ByteArray): T =
            decode(bytes.toDataSource(), deserializer)

        fun <T> decode(src: DataSource, deserializer: DeserializationStrategy<T>): T =
            BipackDecoder(src).decodeSerializableValue(deserializer)
    }
}
