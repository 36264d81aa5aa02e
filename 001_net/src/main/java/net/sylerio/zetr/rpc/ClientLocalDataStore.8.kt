package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.trace.ZetrTrace

class ClientLocalDataStore(
    private val raw: LocalStore
) {

    /**
     * Serializes [value] with BiPack and stores it at [key].
     * Logs a trace on failure instead of throwing.
     */
    private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        // Outside the try, so a failure here reaches the caller instead of the trace.
        ensureSchemaVersion()
        try {
            yield()
            val bytes = BipackEncoder.encode(serializer, value)
            yield()
            raw.put(key, BinaryData(bytes))
            yield()
        } catch (e: Throwable) {
            // Stack trace is cut to 500 characters.
            ZetrTrace.log("local-store", "save-failed key=$key error=${e.message} trace=${e.stackTraceToString().take(500)}")
        }
    }

    /**
     * Loads and deserializes the value stored at [key].
     * Returns null when nothing is stored or on failure (logged as trace).
     */
    private suspend fun <T> load(key: String, serializer: KSerializer<T>): T? {
        return try {
            // Inside the try, so a failure here returns null.
            ensureSchemaVersion()
            yield()
            // A missing key returns null without logging.
            val bytes = raw.get(key) ?: return null
            yield()
            BipackDecoder.decode(serializer, bytes.bytes)
        } catch (e: Throwable) {
            ZetrTrace.log("local-store", "load-failed key=$key error=${e.message}")
            null
        }
    }

    companion object {
        /**
         * Distinct prefixes keep message and last-read keys for one group apart.
         */
        private fun messagesKey(groupId: BinaryData): String = "msg/${groupId.toHex()}"

        private fun lastReadAtKey(groupId: BinaryData): String = "last_read/${groupId.toHex()}"
    }

}
