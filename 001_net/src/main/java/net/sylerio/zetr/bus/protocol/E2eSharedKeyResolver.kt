/*
 * Suspending lookup from remote bytes to shared key bytes, possibly null.
 */
package net.sylerio.zetr.bus.protocol

interface E2eSharedKeyResolver {
    suspend fun resolveSharedKey(remote: BinaryData): BinaryData?
}
