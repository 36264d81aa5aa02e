/*
 * Holds one signed, serializable snapshot of an access invite, with a code hash, rights tier,
 * creator, validity window, usage mode and redemption count, plus nullable redemption and
 * revocation fields that default to null.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AdminAccessInviteUsage

@Serializable
data class AccessInviteStateRecord(
    @Unsigned
    val schemaVersion: Int = 1,
    @Serializable(with = BinaryDataSerializer::class)
    val codeHash: BinaryData,
    val tier: RightsTier,
    val createdBy: PrincipalId,
    val createdAtSec: Long,
    val expiresAtSec: Long,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData? = null,
    val usage: AdminAccessInviteUsage = AdminAccessInviteUsage.ONE_TIME,
    val redemptionCount: Long = 0L,
    val usedBy: PrincipalId? = null,
    val usedAtSec: Long? = null,
    val revokedBy: PrincipalId? = null,
    val revokedAtSec: Long? = null,
    val version: Long,
    val issuerId: PrincipalId,
    val changedBy: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val signature: BinaryData,
) {
    /**
     * These checks run whenever a record is built, including by the generated deserializer, so a
     * record that breaks a rule throws IllegalArgumentException.
     */
    init {
        require(createdAtSec >= 0) { "createdAtSec must be >= 0" }
        require(expiresAtSec >= 0) { "expiresAtSec must be >= 0" }
        // Equal times pass: createdAtSec 100 with expiresAtSec 100 is accepted, while 100 with 99
        // throws.
        require(expiresAtSec >= createdAtSec) { "expiresAtSec must be >= createdAtSec" }
        require(redemptionCount >= 0) { "redemptionCount must be >= 0" }
        require(version >= 0) { "version must be >= 0" }
    }
}
