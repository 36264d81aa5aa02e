/*
 * Holds the end-to-end prekey RPC commands as values of one singleton object; each Command joins a
 * dotted name under e2e.prekey with String.serializer() and its own matching request and result
 * serializers.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

object E2eRpc {
    val putPrekeyBundle = Command(
        "e2e.prekey.put",
        String.serializer(),
        E2ePrekeyPutRequest.serializer(),
        E2ePrekeyPutResult.serializer(),
    )

    val getPrekeyBundle = Command(
        "e2e.prekey.get",
        String.serializer(),
        E2ePrekeyGetRequest.serializer(),
        E2ePrekeyGetResult.serializer(),
    )

    /**
     * Private, as are consume and stats below, so only put, get and release can be referenced from
     * outside E2eRpc.
     */
    private val claimPrekey = Command(
        "e2e.prekey.claim",
        String.serializer(),
        E2ePrekeyClaimRequest.serializer(),
        E2ePrekeyClaimResult.serializer(),
    )

    val releasePrekeyClaim = Command(
        "e2e.prekey.release",
        String.serializer(),
        E2ePrekeyReleaseClaimRequest.serializer(),
        E2ePrekeyReleaseClaimResult.serializer(),
    )

    private val consumePrekeyBundle = Command(
        "e2e.prekey.consume",
        String.serializer(),
        E2ePrekeyConsumeRequest.serializer(),
        E2ePrekeyConsumeResult.serializer(),
    )

    private val getInventoryStats = Command(
        "e2e.prekey.stats",
        String.serializer(),
        E2ePrekeyStatsRequest.serializer(),
        E2ePrekeyStatsResult.serializer(),
    )
}
