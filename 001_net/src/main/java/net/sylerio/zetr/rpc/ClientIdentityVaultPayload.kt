/*
 * A serializable record holding a signing secret key and vault id as BinaryData through
 * BinaryDataSerializer, plus optional login and realm and timestamps in milliseconds. Version
 * defaults to 1 and is marked unsigned; the private version and lastOpenedAtMs are still
 * constructor properties and so take part in serialization.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable @Extendable
data class ClientIdentityVaultPayload(
    @Unsigned private val version: Int = 1,
    @Serializable(with = BinaryDataSerializer::class)
    val signingSecretKey: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val vaultId: BinaryData,
    val login: String? = null,
    val realm: String? = null,
    val createdAtMs: Long,
    private val lastOpenedAtMs: Long? = null,
)
