/*
 * Holds one serializable entitlement for a principal: its rights tier, granted and denied right
 * tokens, optional size, recipient and rate limits, a validity window in seconds, a version,
 * issuer data and a signature, and the init block rejects out-of-range values when the record is
 * built.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class EntitlementRecord(
    val recordId: EntitlementId,
    val principalId: PrincipalId,
    val tier: RightsTier,
    val grants: Set<RightToken>,
    val denies: Set<RightToken> = emptySet(),
    val maxPayloadBytes: Long? = null,
    val maxStoredBytes: Long? = null,
    @Unsigned
    val maxRecipients: Int? = null,
    val requestsPerSecond: Long? = null,
    val ingressBytesPerSecond: Long? = null,
    val issuedAtSec: Long,
    val notBeforeSec: Long,
    val expiresAtSec: Long,
    val version: Long,
    val issuerId: PrincipalId,
    val changedBy: PrincipalId,
    val issuerNamespace: String = "default",
    val signature: BinaryData
) {
    /**
     * Each failed check throws IllegalArgumentException with the given message.
     */
    init {
        require(issuedAtSec >= 0) { "issuedAtSec must be >= 0" }
        require(notBeforeSec >= 0) { "notBeforeSec must be >= 0" }
        require(expiresAtSec >= 0) { "expiresAtSec must be >= 0" }
        // Equal bounds pass, so notBeforeSec 100 with expiresAtSec 100 is accepted; expiresAtSec
        // 99 throws, while issuedAtSec is not compared with either bound.
        require(expiresAtSec >= notBeforeSec) { "expiresAtSec must be >= notBeforeSec" }
        require(version >= 0) { "version must be >= 0" }
        // Here and in the four limit checks below, null leaves the limit unset; zero or negative
        // throws, so 0 cannot mean unlimited.
        require(maxPayloadBytes == null || maxPayloadBytes > 0) {
            "maxPayloadBytes must be null or > 0"
        }
        require(maxStoredBytes == null || maxStoredBytes > 0) {
            "maxStoredBytes must be null or > 0"
        }
        require(maxRecipients == null || maxRecipients > 0) {
            "maxRecipients must be null or > 0"
        }
        require(requestsPerSecond == null || requestsPerSecond > 0) {
            "requestsPerSecond must be null or > 0"
        }
        require(ingressBytesPerSecond == null || ingressBytesPerSecond > 0) {
            "ingressBytesPerSecond must be null or > 0"
        }
        // Empty or whitespace-only names throw; the default namespace passes.
        require(issuerNamespace.isNotBlank()) { "issuerNamespace must not be blank" }
    }
}
