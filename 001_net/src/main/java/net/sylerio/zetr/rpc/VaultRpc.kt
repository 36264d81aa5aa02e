package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

import net.sylerio.zetr.bus.protocol.AliasGetEnvelope
import net.sylerio.zetr.bus.protocol.AliasGetRequest
import net.sylerio.zetr.bus.protocol.AliasPutRequest
import net.sylerio.zetr.bus.protocol.VaultGetEnvelope
import net.sylerio.zetr.bus.protocol.VaultGetRequest
import net.sylerio.zetr.bus.protocol.VaultPutRequest
import net.sylerio.zetr.bus.protocol.VaultPutResult

/**
 * Typed RPC command registry for vault and alias operations.
 */
object VaultRpc {

    /** Vault blob put endpoint. */
    @JvmStatic
    val putVaultBlob = Command<String, VaultPutRequest, VaultPutResult>(
        "vault.put",
        String.serializer(),
        VaultPutRequest.serializer(),
        VaultPutResult.serializer()
    )

    /** Vault blob read endpoint, looked up by alias. */
    @JvmStatic
    val getVaultBlobByAlias = Command<String, VaultGetRequest, VaultGetEnvelope>(
        "vault.get",
        String.serializer(),
        VaultGetRequest.serializer(),
        VaultGetEnvelope.serializer()
    )

    /** Alias pointer put endpoint. */
    @JvmStatic
    val putAliasPointer = Command<String, AliasPutRequest, net.sylerio.zetr.bus.protocol.AliasPutResult>(
        "alias.put",
        String.serializer(),
        AliasPutRequest.serializer(),
        net.sylerio.zetr.bus.protocol.AliasPutResult.serializer()
    )

    /** Alias pointer read endpoint. */
    val getAliasPointer = Command<String, AliasGetRequest, AliasGetEnvelope>(
        "alias.get",
        String.serializer(),
        AliasGetRequest.serializer(),
        AliasGetEnvelope.serializer()
    )

    /** Alias availability check endpoint. */
    @JvmStatic
    val checkAliasAvailability = Command<String, AliasAvailabilityCheckRequest, AliasAvailabilityCheckResult>(
        "alias.check",
        String.serializer(),
        AliasAvailabilityCheckRequest.serializer(),
        AliasAvailabilityCheckResult.serializer()
    )

    /** Vault policy endpoint exposing policy + allowed profile set. */
    @JvmStatic
    val getPolicy = Command<String, VaultPolicyGetRequest, VaultPolicyGetResult>(
        "vault.policy.get",
        String.serializer(),
        VaultPolicyGetRequest.serializer(),
        VaultPolicyGetResult.serializer()
    )
}
