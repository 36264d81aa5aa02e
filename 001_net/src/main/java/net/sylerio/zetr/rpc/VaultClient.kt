/*
 * Backs up and restores an encrypted vault snapshot through one RPC client. A backup packs the
 * snapshot, encrypts it under the passphrase using the KDF parameters of a chosen profile, and
 * wraps the result in a VaultBlob signed by the owner. It stores that blob first and then stores a
 * signed alias pointer keyed by the normalized login and realm. A restore derives the same alias
 * key and access proof, fetches the blob by alias, then unpacks, decrypts and unpacks it again.
 * The auto variants ask the node for its policy, and close() releases the shared RpcClient.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield
import kotlinx.serialization.Serializable
import kotlin.Deprecated
import kotlin.time.Clock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.AliasPointer
import net.sylerio.zetr.bus.protocol.AliasPutRequest
import net.sylerio.zetr.bus.protocol.AliasPutResult
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultBlob
import net.sylerio.zetr.bus.protocol.VaultGetRequest
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPorts
import net.sylerio.zetr.bus.protocol.VaultPutRequest
import net.sylerio.zetr.bus.protocol.VaultPutResult
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.aliasPointerSigningPayload
import net.sylerio.zetr.bus.protocol.computeVaultAliasKey
import net.sylerio.zetr.bus.protocol.normalizeVaultLogin
import net.sylerio.zetr.bus.protocol.policyFor
import net.sylerio.zetr.bus.protocol.vaultBlobSigningPayload

/**
 * Holds one RpcClient for its whole lifetime, and every vault call goes through it, so close()
 * must run once the instance is no longer used.
 */
class VaultClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-vault")),
    expectedSignerId: PrincipalId,
    remotePort: UShort = VaultPorts.VAULT_RPC,
    config: RpcClientConfig = RpcClientConfig(),
) {
    /**
     * The retry, wait and authentication settings are copied from config here and cannot be
     * changed afterwards.
     */
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        expectedSignerId = expectedSignerId,
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
    )

    /**
     * Carries both put results together with the profile that was actually used, which may differ
     * from the preferredProfile passed in.
     */
    @Serializable
    data class BackupSnapshotResult(
        val putVault: VaultPutResult,
        val putAlias: AliasPutResult,
        val usedProfile: VaultKdfProfileId,
    )

    suspend fun checkAliasAvailability(request: AliasAvailabilityCheckRequest) =
        rpc.exec(VaultRpc.checkAliasAvailability, request)

    /**
     * Returns the node's KDF policy config together with its list of allowed profiles, at the cost
     * of one RPC round trip.
     */
    private suspend fun getPolicy(): VaultPolicyGetResult =
                rpc.exec(VaultRpc.getPolicy, VaultPolicyGetRequest)

    suspend fun backupSnapshotAuto(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        preferredProfile: VaultKdfProfileId? = null,
        seq: Long,
    ): BackupSnapshotResult {

        // The fetched policy is passed on unchanged, so encryption uses the node's KDF parameters
        // for the chosen profile.
        val adminPolicy = getPolicy()
        // Example: with preferred PARANOID and allowed {MEDIUM, TESTONLY}, the choice is MEDIUM;
        // with preferred null and allowed {TESTONLY}, it is TESTONLY; an empty allowed set makes
        // error() throw IllegalStateException before any RPC writes.
        val allowed = adminPolicy.allowedProfiles
        // Preferred profile if allowed, otherwise the strongest one the node allows
        val effectiveProfile = preferredProfile?.takeIf { it in allowed }
            ?: if (VaultKdfProfileId.PARANOID in allowed) VaultKdfProfileId.PARANOID
            else if (VaultKdfProfileId.MEDIUM in allowed) VaultKdfProfileId.MEDIUM
            else if (VaultKdfProfileId.TESTONLY in allowed) VaultKdfProfileId.TESTONLY
            else error("vault policy has no allowed kdf profiles")

        val (putVault, putAlias) = backupSnapshot(
            login = login,
            realm = realm,
            passphrase = passphrase,
            snapshot = snapshot,
            profile = effectiveProfile,
            policy = adminPolicy.policy,
            vaultId = vaultId,
            ownerSigningKey = ownerSigningKey,
            seq = seq,
        )
        return BackupSnapshotResult(
            putVault = putVault,
            putAlias = putAlias,
            usedProfile = effectiveProfile,
        )
    }

    @Deprecated(
        message = "Use backupSnapshotAuto() to fetch policy and select profile automatically",
        replaceWith = ReplaceWith(
            "backupSnapshotAuto(login, realm, passphrase, snapshot, vaultId, ownerSigningKey, preferredProfile = profile, seq = seq)"
        ),
    )
    /**
     * The yield() calls between the packing, encryption and signing steps give other coroutines on
     * the same dispatcher a chance to run.
     */
    suspend fun backupSnapshot(
        login: String,
        realm: String,
        passphrase: String,
        snapshot: VaultSnapshot,
        profile: VaultKdfProfileId,
        policy: VaultPolicyConfig,
        vaultId: BinaryData,
        ownerSigningKey: SigningSecretKey,
        seq: Long,
    ): Pair<VaultPutResult, AliasPutResult> {
        // Maps the profile to its concrete KDF parameters, and the same mapping must be reproduced
        // at restore time from blob.kdfProfileId.
        val kdfPolicy = policy.policyFor(profile)
        val normalizedLogin = normalizeVaultLogin(login)
        yield()
        val packedVault = WireCodec.pack(VaultSnapshot.serializer(), snapshot)
        yield()
        // Only the encrypted payload in the first element of the returned pair is kept.
        val encrypted = VaultCrypto.encryptPayload(packedVault, passphrase, kdfPolicy).first
        yield()
        val packedEncrypted = WireCodec.pack(VaultEncryptedPayload.serializer(), encrypted)
        yield()

        // The owner id is the raw verifying key bytes.
        val ownerId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        // The blob is built with an empty signature, the signing payload is computed from this
        // unsigned form, and the resulting signature is copied in afterwards.
        val blobUnsigned = VaultBlob(
            vaultId = vaultId,
            ownerPrincipalId = ownerId,
            seq = seq,
            createdAtMs = Clock.System.now().toEpochMilliseconds(),
            ciphertext = packedEncrypted,
            ciphertextHash = WireCodec.hash(packedEncrypted),
            kdfProfileId = profile,
            ownerSignature = BinaryData.EMPTY,
        )
        yield()
        val signedBlob = blobUnsigned.copy(ownerSignature = sign(ownerSigningKey, vaultBlobSigningPayload(blobUnsigned)))
        yield()
        // The vault blob is written before the alias pointer, so a failure here stops the method
        // before any pointer is stored, while a failure at the pointer put leaves the blob stored
        // with no new pointer.
        val putVaultResult = rpc.exec(VaultRpc.putVaultBlob, VaultPutRequest(blob = signedBlob))
        // Restore derives the key from the same normalized login and realm, which is how it finds
        // this pointer.
        val aliasKey = computeVaultAliasKey(normalizedLogin, realm)
        // pointerHash hashes the UTF-8 bytes of "ptr" followed by vaultId, using the file-private
        // plus operator, and accessProofVerifier is produced by the same function that restore
        // uses to build its accessProof.
        val pointerUnsigned = AliasPointer(
            aliasNorm = normalizedLogin,
            realm = realm,
            aliasKey = aliasKey,
            ownerPrincipalId = ownerId,
            vaultIdHint = vaultId,
            latestSeqHint = seq,
            pointerEnvelope = BinaryData.EMPTY,
            pointerHash = WireCodec.hash(BinaryData.fromUtf8("ptr") + vaultId),
            accessProofVerifier = VaultCrypto.accessProofFromPassphrase(passphrase, aliasKey),
            updatedAtMs = Clock.System.now().toEpochMilliseconds(),
            ownerSignature = BinaryData.EMPTY,
        )
        val pointer = pointerUnsigned.copy(ownerSignature = sign(ownerSigningKey, aliasPointerSigningPayload(pointerUnsigned)))
        yield()
        val putAliasResult = rpc.exec(VaultRpc.putAliasPointer, AliasPutRequest(pointer = pointer))
        return putVaultResult to putAliasResult
    }

    @Deprecated(
        message = "Use restoreSnapshotByAlias(login, realm, passphrase) to fetch policy automatically",
        replaceWith = ReplaceWith("restoreSnapshotByAlias(login, realm, passphrase)"),
    )
    /**
     * Returns null when the blob, the encrypted payload or the snapshot cannot be unpacked, or
     * when decryption yields null, but exceptions thrown by rpc.exec are not caught and propagate
     * to the caller.
     */
    suspend fun restoreSnapshotByAlias(
        login: String,
        realm: String,
        passphrase: String,
        policy: VaultPolicyConfig,
    ): VaultSnapshot? {
        val normalizedLogin = normalizeVaultLogin(login)
        val aliasKey = computeVaultAliasKey(normalizedLogin, realm)
        // The proof is derived from the passphrase and the alias key in the same way as the
        // verifier stored at backup.
        val accessProof = VaultCrypto.accessProofFromPassphrase(passphrase, aliasKey)
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "restoreByAlias login=$normalizedLogin realm=$realm aliasKeyLen=${aliasKey.size}")

        // Each request carries a fresh random nonce of 12 bytes.
        val got = rpc.exec(
            VaultRpc.getVaultBlobByAlias,
            VaultGetRequest(
                login = normalizedLogin,
                realm = realm,
                accessProof = accessProof,
                requestNonce = BinaryData.random(12),
            ),
        )
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "getVaultBlobByAlias blobPackedLen=${got.blobRecordPacked.size}")
        yield()

        // runCatching turns an exception during unpacking into null, so a missing or malformed
        // record ends the restore with null.
        val blob = runCatching {
            WireCodec.unpack(VaultBlob.serializer(), got.blobRecordPacked)
        }.getOrNull()
        yield()
        if (blob == null) {
            net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "blob unpack failed — blob not found or malformed")
            return null
        }
        // Only the first 8 hex characters of the vault id are logged.
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "blob ok vaultId=${blob.vaultId.toHex().take(8)} kdfProfile=${blob.kdfProfileId}")
        yield()

        val encrypted = runCatching {
            WireCodec.unpack(VaultEncryptedPayload.serializer(), blob.ciphertext)
        }.getOrNull()
        yield()
        if (encrypted == null) {
            net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "encrypted payload unpack failed")
            return null
        }
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "encrypted payload ok saltLen=${encrypted.salt.size} ciphertextLen=${encrypted.ciphertext.size}")
        yield()

        // The KDF parameters come from the profile recorded in the blob under the given policy,
        // and a null result here is what makes the overload without a policy argument retry with
        // the node's policy.
        val decrypted = VaultCrypto.decryptPayload(
            payload = encrypted,
            passphrase = passphrase,
            kdfPolicy = policy.policyFor(blob.kdfProfileId),
        )
        yield()
        if (decrypted == null) {
            net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "decryptPayload failed — MAC mismatch or wrong passphrase (kdfProfile=${blob.kdfProfileId})")
            return null
        }
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "decryptPayload ok plainLen=${decrypted.size}")
        yield()

        // The Result is kept so that both outcomes are logged before it is converted to a nullable
        // value.
        val unpackResult = runCatching {
            WireCodec.unpack(VaultSnapshot.serializer(), decrypted)
        }
        unpackResult
            .onSuccess { net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "VaultSnapshot unpack ok") }
            .onFailure { net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "VaultSnapshot unpack failed: ${it.message}") }
        return unpackResult.getOrNull()
    }

    /**
     * Tries the default VaultPolicyConfig first without fetching any policy, and on null fetches
     * the node's policy and retries, so a wrong passphrase costs two full fetch and decrypt rounds
     * plus one policy fetch.
     */
    suspend fun restoreSnapshotByAlias(
        login: String,
        realm: String,
        passphrase: String,
    ): VaultSnapshot? {
        val defaultPolicy = VaultPolicyConfig()
        val restored = restoreSnapshotByAlias(login, realm, passphrase, defaultPolicy)
        if (restored != null) return restored
        net.sylerio.zetr.trace.ZetrTrace.log("vault-restore", "default policy restore failed; fetching node policy")
        val adminPolicy = getPolicy()
        return restoreSnapshotByAlias(login, realm, passphrase, adminPolicy.policy)
    }

    suspend fun close() {
        rpc.close()
    }

    /**
     * Converts the payload to a UByteArray for the key's sign call and wraps the signature bytes
     * as BinaryData.
     */
    private fun sign(signingKey: SigningSecretKey, payload: BinaryData): BinaryData =
        BinaryData.of(signingKey.sign(payload.toByteArray().asUByteArray()))

}

// Concatenates the bytes of two BinaryData values.
private operator fun BinaryData.plus(other: BinaryData): BinaryData =
    BinaryData.of(toByteArray() + other.toByteArray())
