// Stand-in for the maker's bipack library (encoder): only the members the callers use.
package net.sylerio.bipack

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.UByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import net.sylerio.bintools.Smartint
import java.io.ByteArrayOutputStream

/**
 * Packs values in declaration order with no field names. Signed numbers are zigzag varints,
 * unsigned ones (and `@Unsigned` fields) plain varints, `@Fixed` ones big-endian at full width;
 * strings, byte arrays, collections and maps carry a varint size; nullables a presence byte;
 * enums their ordinal; sealed classes their serial name; `@Extendable` classes a field count
 * and a body length. Map entries and set items are sorted by their packed bytes, so equal
 * values always pack to the same bytes.
 */
class BipackEncoder private constructor(
    private var out: ByteArrayOutputStream,
    private val mode: Mode = Mode.PLAIN,
    private val parentOut: ByteArrayOutputStream? = null,
    private val elementsCount: Int = 0,
) : AbstractEncoder() {
    private enum class Mode { PLAIN, EXTENDABLE, SORTED_MAP, SORTED_SET }

    override val serializersModule: SerializersModule = EmptySerializersModule()

    private var unsignedNext = false
    private var fixedNext = false
    private val sortedItems = ArrayList<ByteArrayOutputStream>()

    override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
        val annotations = descriptor.getElementAnnotations(index)
        unsignedNext = annotations.any { it is Unsigned }
        fixedNext = annotations.any { it is Fixed }
        if (mode == Mode.SORTED_MAP || mode == Mode.SORTED_SET) {
            out = ByteArrayOutputStream().also { sortedItems += it }
        }
        return true
    }

    private fun writeBytes(bytes: ByteArray) = out.write(bytes, 0, bytes.size)

    private fun writeUnsigned(value: ULong) = writeBytes(Smartint.encodeUnsigned(value))

    private fun writeFixed(value: Long, width: Int) {
        for (i in width - 1 downTo 0) out.write((value ushr (8 * i)).toInt() and 0xff)
    }

    private fun clearFlags() {
        unsignedNext = false
        fixedNext = false
    }

    private fun writeNumber(value: Long, unsignedValue: ULong, width: Int) {
        when {
            fixedNext -> writeFixed(value, width)
            unsignedNext -> writeUnsigned(unsignedValue)
            else -> writeBytes(Smartint.encodeSigned(value))
        }
        clearFlags()
    }

    override fun encodeInline(descriptor: SerialDescriptor): Encoder {
        if (descriptor.serialName in UNSIGNED_TYPES) unsignedNext = true
        return this
    }

    override fun encodeNull() = out.write(0)
    override fun encodeNotNullMark() = out.write(1)
    override fun encodeBoolean(value: Boolean) = out.write(if (value) 1 else 0)
    override fun encodeByte(value: Byte) {
        out.write(value.toInt() and 0xff)
        clearFlags()
    }
    override fun encodeShort(value: Short) = writeNumber(value.toLong(), value.toUShort().toULong(), 2)
    override fun encodeInt(value: Int) = writeNumber(value.toLong(), value.toUInt().toULong(), 4)
    override fun encodeLong(value: Long) = writeNumber(value, value.toULong(), 8)
    override fun encodeFloat(value: Float) = writeFixed(value.toRawBits().toLong(), 4)
    override fun encodeDouble(value: Double) = writeFixed(value.toRawBits(), 8)
    override fun encodeChar(value: Char) = writeUnsigned(value.code.toULong())
    override fun encodeString(value: String) = writeSized(value.encodeToByteArray())
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = writeUnsigned(index.toULong())

    private fun writeSized(bytes: ByteArray) {
        writeUnsigned(bytes.size.toULong())
        writeBytes(bytes)
    }

    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        // byte arrays take the same layout as any collection (size, then items), written at once
        when {
            serializer === BYTES -> writeSized(value as ByteArray)
            serializer === UBYTES -> writeSized((value as UByteArray).asByteArray())
            else -> super.encodeSerializableValue(serializer, value)
        }
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder {
        clearFlags()
        if (isExtendable(descriptor)) {
            return BipackEncoder(ByteArrayOutputStream(), Mode.EXTENDABLE, out, descriptor.elementsCount)
        }
        return BipackEncoder(out)
    }

    override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
        clearFlags()
        writeUnsigned(collectionSize.toULong())
        return when {
            descriptor.kind == StructureKind.MAP -> BipackEncoder(out, Mode.SORTED_MAP, out)
            descriptor.kind == StructureKind.LIST && descriptor.serialName.endsWith("Set") ->
                BipackEncoder(out, Mode.SORTED_SET, out)
            else -> BipackEncoder(out)
        }
    }

    override fun endStructure(descriptor: SerialDescriptor) {
        val parent = parentOut ?: return
        when (mode) {
            Mode.EXTENDABLE -> {
                val body = out.toByteArray()
                parent.write(Smartint.encodeUnsigned(elementsCount.toULong()))
                parent.write(Smartint.encodeUnsigned(body.size.toULong()))
                parent.write(body)
            }
            Mode.SORTED_MAP -> sortedItems.map { it.toByteArray() }.chunked(2)
                .sortedWith { a, b -> compareBytes(a[0], b[0]) }
                .forEach { entry -> entry.forEach { parent.write(it) } }
            Mode.SORTED_SET -> sortedItems.map { it.toByteArray() }
                .sortedWith(::compareBytes)
                .forEach { parent.write(it) }
            Mode.PLAIN -> Unit
        }
    }

    companion object {
        internal fun isExtendable(descriptor: SerialDescriptor): Boolean =
            (descriptor.kind == StructureKind.CLASS || descriptor.kind == StructureKind.OBJECT) &&
                descriptor.annotations.any { it is Extendable }

        internal val BYTES = ByteArraySerializer()
        internal val UBYTES = UByteArraySerializer()

        internal val UNSIGNED_TYPES = setOf("kotlin.UByte", "kotlin.UShort", "kotlin.UInt", "kotlin.ULong")

        private fun compareBytes(a: ByteArray, b: ByteArray): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val c = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
                if (c != 0) return c
            }
            return a.size - b.size
        }

        fun <T> encode(serializer: SerializationStrategy<T>, value: T): ByteArray {
            val out = ByteArrayOutputStream()
            BipackEncoder(out).encodeSerializableValue(serializer, value)
            return out.toByteArray()
        }
    }
}
