/*
 * Wraps one RpcClient bound to a single remote principal and port, turning each store operation
 * into a typed request sent through rpc.exec. Reads unwrap the nullable head or blob field of the
 * reply, while writes and usage return the reply as is. Every call shares the RpcClient built at
 * construction, and close forwards to it.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead

/**
 * With no arguments, the remote is a principal named by a fixed UTF-8 string, and the expected
 * signer defaults to that same remote.
 */
class SelfStoreClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore")),
    expectedSignerId: PrincipalId = remoteId,
    remotePort: UShort = SelfStorePorts.SELF_STORE_RPC,
    config: RpcClientConfig = RpcClientConfig(),
) {
    /**
     * Config fields are passed by position, so their order must match RpcClient's parameters.
     */
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        expectedSignerId,
        remotePort,
        config.maxWait,
        config.serverBusyRetryCount,
        config.serverBusyRetryDelay,
        config.useAuthentication,
    )

    suspend fun getHead(ownerPrincipalId: BinaryData, slotId: BinaryData): SelfStoredHead? =
        rpc.exec(SelfStoreRpc.getHead, SelfStoreHeadGetRequest(PrincipalId(ownerPrincipalId), slotId)).head

    suspend fun getBlob(ownerPrincipalId: BinaryData, blobHash: BinaryData): SelfStoredBlob? =
        rpc.exec(SelfStoreRpc.getBlob, SelfStoreBlobGetRequest(PrincipalId(ownerPrincipalId), blobHash)).blob

    suspend fun put(
        expectedHeadHash: BinaryData?,
        newBlob: SelfStoredBlob,
        newHead: SelfStoredHead,
        pruneBlobHashes: List<BinaryData>,
    ) = rpc.exec(SelfStoreRpc.put, SelfStorePutRequest(expectedHeadHash = expectedHeadHash, newBlob, newHead, pruneBlobHashes))

    suspend fun putMulti(puts: List<SelfStorePutRequest>) =
        rpc.exec(SelfStoreRpc.putMulti, SelfStorePutMultiRequest(puts))

    /**
     * The request takes the expected hash before the tombstone head, the reverse of this method's
     * parameter order.
     */
    suspend fun delete(tombstoneHead: SelfStoredHead, expectedHeadHash: BinaryData?, pruneBlobHashes: List<BinaryData>) =
        rpc.exec(SelfStoreRpc.delete, SelfStoreDeleteRequest(expectedHeadHash, tombstoneHead, pruneBlobHashes))

    suspend fun getUsage(ownerPrincipalId: BinaryData) =
        rpc.exec(SelfStoreRpc.getUsage, SelfStoreUsageGetRequest(PrincipalId(ownerPrincipalId)))

    suspend fun close() {
        rpc.close()
    }
}
