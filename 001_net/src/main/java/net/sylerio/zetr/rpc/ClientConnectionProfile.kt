/*
 * Serializable settings for a client to reach one node: transport profile id, endpoint address,
 * the node's expected signing key and principal id, and an optional vault domain that defaults to
 * null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

@Extendable
@Serializable
data class ClientConnectionProfile(
    val transportProfileId: String,
    val endpointAddress: String,
    @Serializable(with = BinaryDataSerializer::class)
    val expectedNodeSigningKey: BinaryData,
    val nodePrincipalId: PrincipalId,
    val vaultNodeDomain: String? = null,
)
