/*
 * Holds the named diagnostics commands, each binding a wire name to three serializers.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

object DiagnosticsRpc {
    /**
     * The serializers are given in the Command's type-argument order: String, request, result.
     */
    val upload =
        Command<String, DiagnosticsUploadRequest, DiagnosticsUploadResult>(
            "diagnostics.upload",
            String.serializer(),
            DiagnosticsUploadRequest.serializer(),
            DiagnosticsUploadResult.serializer(),
        )

    /**
     * Pairs an incident-id request with a single success-flag result.
     */
    val resolve =
        Command<String, DiagnosticsResolveRequest, DiagnosticsResolveResult>(
            "diagnostics.resolve",
            String.serializer(),
            DiagnosticsResolveRequest.serializer(),
            DiagnosticsResolveResult.serializer(),
        )
}
