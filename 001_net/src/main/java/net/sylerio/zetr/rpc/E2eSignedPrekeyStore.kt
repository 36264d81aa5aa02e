/*
 * Suspending storage contract for signed prekey secret keys, each addressed by a binary prekey id.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData

interface E2eSignedPrekeyStore {
  suspend fun get(prekeyId: BinaryData): DecryptingSecretKey?
  suspend fun put(prekeyId: BinaryData, secretKey: DecryptingSecretKey, createdAtMs: Long, expiresAtMs: Long?)
  suspend fun listRecords(): List<E2eLocalPrekeyRecord>
  suspend fun remove(prekeyId: BinaryData): Boolean
}
