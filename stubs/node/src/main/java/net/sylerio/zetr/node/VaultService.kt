// Stand-in for the node, which is not in this repository: the vault and alias service.
package net.sylerio.zetr.node

import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.AliasPutResult
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nWire
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultAliasPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultGetEnvelope
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPorts
import net.sylerio.zetr.bus.protocol.VaultPutResult
import net.sylerio.zetr.bus.protocol.VaultServiceStats
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.aliasPointerSigningPayload
import net.sylerio.zetr.bus.protocol.computeVaultAliasKey
import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.bus.protocol.vaultBlobSigningPayload
import net.sylerio.zetr.rpc.AliasAvailabilityCheckResult
import net.sylerio.zetr.rpc.VaultPolicyGetResult
import net.sylerio.zetr.rpc.VaultRpc

/**
 * Vault blobs by vault id (latest seq only) and alias pointers by alias key. A login is taken by
 * its first owner, and only a principal that has redeemed an invite may take one. vault.get
 * answers only when the access proof matches the pointer's verifier; otherwise it finds nothing.
 */
internal class VaultService(private val access: AdminAccessService) {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-vault")), VaultPorts.VAULT_RPC)

    private val lock = Mutex()
    private val blobs = HashMap<BinaryData, VaultBlob>()
    private val aliases = HashMap<BinaryData, AliasPointer>()
    private val policy = VaultPolicyConfig()

    init {
        service.on(VaultRpc.getPolicy, VaultPolicyGetResult.serializer()) { _, _ ->
            VaultPolicyGetResult(
                policy = policy,
                aliasPolicy = VaultAliasPolicyConfig(nodeDomain = NODE_DOMAIN),
                allowedProfiles = setOf(VaultKdfProfileId.MEDIUM),
            )
        }
        service.on(VaultRpc.putVaultBlob, VaultPutResult.serializer()) { _, request -> putBlob(request.blob) }
        service.on(VaultRpc.putAliasPointer, AliasPutResult.serializer()) { _, request -> putAlias(request.pointer) }
        service.on(VaultRpc.getVaultBlobByAlias, VaultGetEnvelope.serializer()) { _, request ->
            get(request.login, request.realm, request.accessProof)
        }
        service.on(VaultRpc.checkAliasAvailability, AliasAvailabilityCheckResult.serializer()) { _, request ->
            val key = computeVaultAliasKey(normalizeVaultLogin(request.login), request.realm)
            lock.withLock { AliasAvailabilityCheckResult(available = key !in aliases) }
        }
    }

    /** Only the latest blob per vault and the current pointer per alias are kept: no history. */
    suspend fun stats(): VaultServiceStats = lock.withLock {
        VaultServiceStats(
            vaultIds = blobs.size,
            aliasKeys = aliases.size,
            blobHistoryEntries = blobs.size,
            aliasHistoryEntries = aliases.size,
            aliasHeads = aliases.size,
        )
    }

    private suspend fun putBlob(blob: VaultBlob): VaultPutResult {
        if (!verifiedBy(blob.ownerPrincipalId, vaultBlobSigningPayload(blob), blob.ownerSignature)) {
            return VaultPutResult(false, "bad-signature")
        }
        if (WireCodec.hash(blob.ciphertext) != blob.ciphertextHash) return VaultPutResult(false, "bad-ciphertext-hash")
        if (blob.ciphertext.size > policy.maxEncryptedBlobBytes) return VaultPutResult(false, "too-large")
        return lock.withLock {
            val current = blobs[blob.vaultId]
            when {
                current != null && current.ownerPrincipalId != blob.ownerPrincipalId -> VaultPutResult(false, "not-owner")
                current != null && blob.seq <= current.seq -> VaultPutResult(false, "stale-seq")
                else -> {
                    blobs[blob.vaultId] = blob
                    VaultPutResult(true)
                }
            }
        }
    }

    private suspend fun putAlias(pointer: AliasPointer): AliasPutResult {
        if (!verifiedBy(pointer.ownerPrincipalId, aliasPointerSigningPayload(pointer), pointer.ownerSignature)) {
            return AliasPutResult(false, "bad-signature")
        }
        if (pointer.aliasKey != computeVaultAliasKey(pointer.aliasNorm, pointer.realm)) {
            return AliasPutResult(false, "bad-alias-key")
        }
        return lock.withLock {
            val current = aliases[pointer.aliasKey]
            when {
                current != null && current.ownerPrincipalId != pointer.ownerPrincipalId -> AliasPutResult(false, "alias-taken")
                current == null && !access.hasAccess(pointer.ownerPrincipalId) -> AliasPutResult(false, "invite-required")
                else -> {
                    aliases[pointer.aliasKey] = pointer
                    AliasPutResult(true)
                }
            }
        }
    }

    private suspend fun get(login: String, realm: String, accessProof: BinaryData): VaultGetEnvelope {
        val key = computeVaultAliasKey(normalizeVaultLogin(login), realm)
        val (pointer, blob) = lock.withLock {
            val pointer = aliases[key]?.takeIf {
                MessageDigest.isEqual(it.accessProofVerifier.unsafeByteArray, accessProof.unsafeByteArray)
            }
            pointer to pointer?.let { blobs[it.vaultIdHint] }
        }
        return VaultGetEnvelope(
            aliasRecordPacked = pointer?.let { WireCodec.pack(AliasPointer.serializer(), it) } ?: BinaryData.EMPTY,
            blobRecordPacked = blob?.let { WireCodec.pack(VaultBlob.serializer(), it) } ?: BinaryData.EMPTY,
            payload = BinaryData.EMPTY,
            responseNonce = C2nWire.randomNonce(),
        )
    }

    private companion object {
        const val NODE_DOMAIN = "localhost"
    }
}

/** An Ed25519 signature by the key whose bytes are the principal id. */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun verifiedBy(owner: PrincipalId, payload: BinaryData, signature: BinaryData): Boolean =
    runCatching {
        VerifyingPublicKey(owner.value.toByteArray().asUByteArray())
            .verify(signature.toByteArray().asUByteArray(), payload.toByteArray().asUByteArray())
    }.getOrDefault(false)
