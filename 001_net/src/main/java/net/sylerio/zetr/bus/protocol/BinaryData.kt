package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import java.security.SecureRandom

/** Immutable bytes; equal, hashed and ordered by content (unsigned, then by length). */
@Serializable(with = BinaryDataSerializer::class)
class BinaryData(bytes: ByteArray) : Comparable<BinaryData> {
    private val data: ByteArray = bytes.copyOf()

    /** A copy of the bytes. */
    val bytes: ByteArray get() = data.copyOf()

    /** The bytes themselves, for callers that only read them. */
    val unsafeByteArray: ByteArray get() = data

    val size: Int get() = data.size

    fun isEmpty(): Boolean = data.isEmpty()

    fun toByteArray(): ByteArray = data.copyOf()

    fun toHex(): String = data.joinToString("") { "%02x".format(it) }

    override fun equals(other: Any?): Boolean = other is BinaryData && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun compareTo(other: BinaryData): Int {
        for (i in 0 until minOf(data.size, other.data.size)) {
            val c = (data[i].toInt() and 0xff) - (other.data[i].toInt() and 0xff)
            if (c != 0) return c
        }
        return data.size - other.data.size
    }

    override fun toString(): String = "BinaryData(${toHex()})"

    companion object {
        val EMPTY = BinaryData(ByteArray(0))
        val empty get() = EMPTY

        fun of(bytes: ByteArray): BinaryData = BinaryData(bytes)

        fun of(bytes: UByteArray): BinaryData = BinaryData(bytes.toByteArray())

        private val secureRandom = SecureRandom()

        /** Random bytes from a secure source: nonces, salts and ids use them. */
        fun random(size: Int): BinaryData = BinaryData(ByteArray(size).also(secureRandom::nextBytes))

        fun fromUtf8(text: String): BinaryData = BinaryData(text.encodeToByteArray())

        fun fromHex(hex: String): BinaryData =
            BinaryData(ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }
}

fun ByteArray.toBinaryData(): BinaryData = BinaryData(this)
