/*
 * Defines the two pull-block commands, each naming a route string and its serializers: first a
 * String serializer, then request and result types. Upload sends PullBlockUploadRequest and
 * decodes PullBlockUploadResult; fetch pairs PullBlockFetchRequest with PullBlockFetchResult.
 */
package net.sylerio.zetr.rpc

import kotlin.jvm.JvmStatic
import kotlinx.serialization.builtins.serializer

object PullBlockRpc {
    @JvmStatic
    val upload = Command(
        "pullblock.upload",
        String.serializer(),
        PullBlockUploadRequest.serializer(),
        PullBlockUploadResult.serializer()
    )

    @JvmStatic
    val fetch = Command(
        "pullblock.fetch",
        String.serializer(),
        PullBlockFetchRequest.serializer(),
        PullBlockFetchResult.serializer()
    )
}
