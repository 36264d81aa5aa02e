package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

/**
 * Typed RPC command registry for the self-store service. The name strings are what peers match
 * on, so renaming one changes the protocol.
 */
object SelfStoreRpc {
    val getHead = Command(
        "selfstore.head.get",
        String.serializer(),
        SelfStoreHeadGetRequest.serializer(),
        SelfStoreHeadGetResult.serializer(),
    )

    val getBlob = Command(
        "selfstore.blob.get",
        String.serializer(),
        SelfStoreBlobGetRequest.serializer(),
        SelfStoreBlobGetResult.serializer(),
    )

    val put = Command(
        "selfstore.put",
        String.serializer(),
        SelfStorePutRequest.serializer(),
        SelfStoreMutationResult.serializer(),
    )

    /** All puts are applied together or none is. */
    val putMulti = Command(
        "selfstore.put.multi",
        String.serializer(),
        SelfStorePutMultiRequest.serializer(),
        SelfStoreMutationResult.serializer(),
    )

    val delete = Command(
        "selfstore.delete",
        String.serializer(),
        SelfStoreDeleteRequest.serializer(),
        SelfStoreMutationResult.serializer(),
    )

    val getUsage = Command(
        "selfstore.usage.get",
        String.serializer(),
        SelfStoreUsageGetRequest.serializer(),
        SelfStoreUsageGetResult.serializer(),
    )
}
