// Stand-in for the maker's crypto2 library (setup, random, hash): only the members the callers use.
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.generichash.GenericHash
import com.ionspin.kotlin.crypto.util.LibsodiumRandom
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private val initLock = Any()

/** Loads libsodium once; every call below runs it first, so [initCrypto] is optional. */
internal fun ensureSodium() {
    if (LibsodiumInitializer.isInitialized()) return
    synchronized(initLock) {
        if (!LibsodiumInitializer.isInitialized()) LibsodiumInitializer.initializeWithCallback { }
    }
}

suspend fun initCrypto() {
    ensureSodium()
}

/** [size] bytes from libsodium's CSPRNG. */
fun randomUBytes(size: Int): UByteArray {
    ensureSodium()
    return LibsodiumRandom.buf(size)
}

/** BLAKE2b with a 32-byte output. */
fun blake2b(data: UByteArray): UByteArray {
    ensureSodium()
    return GenericHash.genericHash(message = data, requestedHashLength = 32)
}

/** Key bytes packed as a plain byte array. */
internal object KeyBytesSerializer : KSerializer<UByteArray> {
    private val delegate = ByteArraySerializer()

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: UByteArray) =
        encoder.encodeSerializableValue(delegate, value.asByteArray())

    override fun deserialize(decoder: Decoder): UByteArray = decoder.decodeSerializableValue(delegate).asUByteArray()
}
