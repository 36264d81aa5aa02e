package net.sylerio.zetr.rpc

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * By default, the remote id is the UTF-8 bytes of "node-pull-block", and the RPC config uses five
 * minutes.
 */
class PullBlockClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-pull-block")),
    config: RpcClientConfig = RpcClientConfig(5.toDuration(DurationUnit.MINUTES))
) {
    /**
     * Every call goes through this one RpcClient on PullBlockPorts.PULL_BLOCK_RPC.
     */
    private val rpc = RpcClient(clientSession, remoteId, PullBlockPorts.PULL_BLOCK_RPC, config)

    suspend fun uploadBlock(request: PullBlockUploadRequest) =
        rpc.exec(PullBlockRpc.upload, request)

    /**
     * Wraps blockId in a fetch request and returns only the payload of the result.
     */
    suspend fun fetchBlock(blockId: BinaryData): BinaryData {
        val request = PullBlockFetchRequest(blockId)
        val result = rpc.exec(PullBlockRpc.fetch, request)
        return result.payload
    }

}
