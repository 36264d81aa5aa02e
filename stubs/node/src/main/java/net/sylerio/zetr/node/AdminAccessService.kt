// Stand-in for the node, which is not in this repository: access tiers and invites (admin port).
package net.sylerio.zetr.node

import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.randomUBytes
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.AdminPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.AdminAccessGetResult
import net.sylerio.zetr.rpc.AdminAccessInviteCreateResult
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import net.sylerio.zetr.rpc.AdminAccessMutationResult
import net.sylerio.zetr.rpc.AdminAccessView
import net.sylerio.zetr.rpc.AdminRpc

/**
 * The tier each principal holds and the open invites, kept by the hash of their code. Admin
 * requests are signed, and the signer is the caller: a principal may create invites up to its own
 * tier (none without one); redeeming one raises the caller to the invite's tier and hands back its
 * payload. A ONE_TIME invite is gone after its first redemption, a REUSABLE one lasts until it
 * expires. A principal may read its own access; an admin may read anyone's.
 */
@OptIn(ExperimentalUnsignedTypes::class)
internal class AdminAccessService(nodePrincipalId: PrincipalId) {
    val service = RpcService(nodePrincipalId, AdminPorts.ADMIN_RPC)

    private class Invite(
        val tier: RightsTier,
        val expiresAtSec: Long,
        val payload: BinaryData?,
        val usage: AdminAccessInviteUsage,
        val issuer: PrincipalId? = null,
    )

    /** A tier held, who issued the invite that gave it and when. */
    private class Grant(val tier: RightsTier, val issuer: PrincipalId?, val issuedAtSec: Long, val version: Long)

    private val lock = Mutex()
    private val tiers = HashMap<PrincipalId, Grant>()
    private val invites = HashMap<BinaryData, Invite>()
    private var version = 0L

    /** Access decisions taken on signed admin requests, for the metrics snapshot. */
    var allowedCount = 0L
        private set
    var deniedCount = 0L
        private set

    init {
        service.on(AdminRpc.accessInviteCreate, AdminAccessInviteCreateResult.serializer()) { call, request ->
            val callerTier = if (call.signed) tierOf(call.caller) else RightsTier.NONE
            decide(callerTier != RightsTier.NONE && request.tier <= callerTier) {
                "caller may not invite to tier ${request.tier}"
            }
            val code = newInviteCode()
            lock.withLock {
                invites[codeHash(code)] = Invite(request.tier, request.expiresAtSec, request.payload, request.usage, call.caller)
            }
            AdminAccessInviteCreateResult(
                code = code,
                codeFingerprint = fingerprint(code),
                tier = request.tier,
                expiresAtSec = request.expiresAtSec,
                payload = request.payload,
                usage = request.usage,
            )
        }
        service.on(AdminRpc.accessInviteRedeem, AdminAccessMutationResult.serializer()) { call, request ->
            if (!call.signed) throw RpcFailure("forbidden", "invite redeem must be signed")
            redeem(call.caller, request.code.trim())
        }
        service.on(AdminRpc.accessGet, AdminAccessGetResult.serializer()) { call, request ->
            decide(call.signed && (request.principalId == call.caller || isAdmin(call.caller))) {
                "caller may read only its own access"
            }
            val grant = lock.withLock { tiers[request.principalId] }
            AdminAccessGetResult(
                AdminAccessView(
                    principalId = request.principalId,
                    tier = grant?.tier ?: RightsTier.NONE,
                    changedBy = grant?.let { request.principalId },
                    issuerId = grant?.issuer,
                    issuedAtSec = grant?.issuedAtSec,
                    version = grant?.version,
                    implicit = grant == null,
                )
            )
        }
    }

    suspend fun hasAccess(principal: PrincipalId): Boolean = tierOf(principal) != RightsTier.NONE

    suspend fun isAdmin(principal: PrincipalId): Boolean = tierOf(principal) == RightsTier.ADMIN

    /** Signed requests from an admin only; the decision is counted either way. */
    suspend fun requireAdmin(call: RpcCall) {
        decide(call.signed && isAdmin(call.caller)) { "admin tier required" }
    }

    private suspend fun decide(allowed: Boolean, message: () -> String) {
        lock.withLock { if (allowed) allowedCount += 1 else deniedCount += 1 }
        if (!allowed) throw RpcFailure("forbidden", message())
    }

    private suspend fun tierOf(principal: PrincipalId): RightsTier = lock.withLock { tiers[principal]?.tier ?: RightsTier.NONE }

    /** The invite printed on start: reusable, never expiring, with the highest tier. */
    fun createBootstrapInvite(): String {
        val code = newInviteCode()
        invites[codeHash(code)] = Invite(RightsTier.ADMIN, Long.MAX_VALUE, null, AdminAccessInviteUsage.REUSABLE)
        return code
    }

    private suspend fun redeem(caller: PrincipalId, code: String): AdminAccessMutationResult = lock.withLock {
        val hash = codeHash(code)
        val invite = invites[hash]
        val nowSec = Clock.System.now().epochSeconds
        if (invite == null || invite.expiresAtSec < nowSec) {
            invites.remove(hash)
            throw RpcFailure("invite-invalid", "invite code is unknown or expired")
        }
        if (invite.usage == AdminAccessInviteUsage.ONE_TIME) invites.remove(hash)
        val previous = tiers[caller]?.tier ?: RightsTier.NONE
        val current = maxOf(previous, invite.tier)
        version += 1
        if (current != previous) tiers[caller] = Grant(current, invite.issuer, nowSec, version)
        AdminAccessMutationResult(
            principalId = caller,
            previousTier = previous,
            currentTier = current,
            changed = current != previous,
            version = version,
            invitePayload = invite.payload,
        )
    }

    private fun newInviteCode(): String = randomUBytes(INVITE_CODE_BYTES).asByteArray().encodeToBase64Url()

    private fun codeHash(code: String): BinaryData = WireCodec.hash(BinaryData.fromUtf8(code))

    private fun fingerprint(code: String): String = codeHash(code).toHex().take(16)

    private companion object {
        const val INVITE_CODE_BYTES = 18
    }
}
