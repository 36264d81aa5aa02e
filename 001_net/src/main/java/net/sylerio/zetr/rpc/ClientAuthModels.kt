/*
 * Converts client identity vault payloads to and from VaultSnapshot bytes, and seals or opens
 * stored client sessions through a LocalSecretProtection. Decoding tries the current WireCodec
 * layout first, then an older raw length-prefixed layout, then a layout whose byte fields are hex
 * text, and returns the first result accepted. The first two decoders accept only a 64-byte
 * signing key. Sessions written by storeClientSession are read back by open, which needs the
 * protection with the same id. Principal ids come from the signing key's verifying key bytes.
 */
package net.sylerio.zetr.rpc

import net.sylerio.bintools.DataSource
import net.sylerio.bintools.Smartint
import net.sylerio.bintools.toDataSource
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.trace.ZetrTrace

fun ClientIdentityVaultPayload.toVaultSnapshot(): VaultSnapshot =
    VaultSnapshot(payload = WireCodec.pack(ClientIdentityVaultPayload.serializer(), this))

/**
 * Reads the fields in the same order as the older bipack layout, but the key and vault id are
 * length-prefixed hex text parsed by BinaryData.fromHex. No key-size check is made here. Any read
 * or parse error is logged and yields null.
 */
private fun decodeHexStringLegacyVaultPayload(payload: BinaryData): ClientIdentityVaultPayload? = runCatching {
    val ds = payload.toByteArray().toDataSource()
    val version = Smartint.decode<UInt>(ds)
    val keyBytes = readHexBytes(ds)
    val vaultId = readHexBytes(ds)
    val login = readHexNullableString(ds)
    val realm = readHexNullableString(ds)
    val createdAtMs = Smartint.decode<Long>(ds)
    val lastOpenedAtMs = readHexNullableLong(ds)
    ClientIdentityVaultPayload(
        version = version.toInt(),
        signingSecretKey = keyBytes,
        vaultId = vaultId,
        login = login,
        realm = realm,
        createdAtMs = createdAtMs,
        lastOpenedAtMs = lastOpenedAtMs
    )
}.onFailure {
    ZetrTrace.log("vault-decode", "hex-string legacy decode FAILED: $it")
}.onSuccess {
    ZetrTrace.log("vault-decode", "hex-string legacy decode succeeded")
}.getOrNull()

// Older bipack layout: raw length-prefixed bytes (no hex); rejected unless the signing key is 64 bytes.
private fun decodePreExtendableBipackVaultPayload(payload: BinaryData): ClientIdentityVaultPayload? = runCatching {
    val ds = payload.toByteArray().toDataSource()
    // Strings are a Smartint length followed by that many UTF-8 bytes.
    fun readString(): String = ds.readBytes(Smartint.decode<UInt>(ds).toInt()).decodeToString()
    // One flag byte comes first: zero means null, and any other value means a length-prefixed
    // string follows.
    fun readNullableString(): String? = if (ds.readByte() != 0.toByte()) readString() else null
    // If the data ends before the trailing flag byte, the result is null rather than a failure, so
    // payloads written without lastOpenedAtMs still decode.
    fun readNullableLong(): Long? = try {
        if (ds.readByte() != 0.toByte()) Smartint.decode<Long>(ds) else null
    } catch (_: DataSource.EndOfData) {
        null
    }
    fun readBytes(): BinaryData = BinaryData.of(ds.readBytes(Smartint.decode<UInt>(ds).toInt()))

    val version = Smartint.decode<UInt>(ds)
    val keyBytes = readBytes()
    val vaultId = readBytes()
    val login = readNullableString()
    val realm = readNullableString()
    val createdAtMs = Smartint.decode<Long>(ds)
    val lastOpenedAtMs = readNullableLong()
    // The size check runs only after every field has been read. A truncated payload therefore
    // throws, and the failure is logged. A well-formed payload with a wrong-size key returns null
    // without a success log.
    if (keyBytes.size != 64) null
    else ClientIdentityVaultPayload(
        version = version.toInt(),
        signingSecretKey = keyBytes,
        vaultId = vaultId,
        login = login,
        realm = realm,
        createdAtMs = createdAtMs,
        lastOpenedAtMs = lastOpenedAtMs
    )
}.onFailure {
    ZetrTrace.log("vault-decode", "pre-extendable bipack decode FAILED: $it")
}.onSuccess {
    if (it != null) ZetrTrace.log("vault-decode", "pre-extendable bipack decode succeeded")
}.getOrNull()

fun VaultSnapshot.decodeClientIdentityVaultPayload(): ClientIdentityVaultPayload? {
    ZetrTrace.log(
        "vault-decode",
        "decoding payloadLen=${payload.size} firstBytes=" +
            payload.toByteArray().take(16).joinToString(" ") { ((it.toInt() and 0xff).toString(16).padStart(2, '0')) },
    )
    val primary = runCatching {
        WireCodec.unpack(ClientIdentityVaultPayload.serializer(), payload)
    }
    primary.onSuccess {
        // This return exits decodeClientIdentityVaultPayload itself, because onSuccess is inline.
        // Only a 64-byte key ends decoding here; any other size falls through to the legacy
        // decoders.
        if (it.signingSecretKey.size == 64) return it
        ZetrTrace.log(
            "vault-decode",
            "bipack decode gave wrong signing key size (${it.signingSecretKey.size}), trying hex-string legacy",
        )
    }.onFailure {
        ZetrTrace.log("vault-decode", "bipack decode failed (${it.message}), trying hex-string legacy")
    }
    decodePreExtendableBipackVaultPayload(payload)?.let { return it }
    decodeHexStringLegacyVaultPayload(payload)?.let { return it }
    ZetrTrace.log("vault-decode", "FAILED: all decoders failed")
    // The primary decoder's stack trace is logged only after every decoder has failed, capped at
    // 20 lines.
    primary.onFailure { it.stackTraceToString().lines().take(20).forEach { line -> ZetrTrace.log("vault-decode", "  $line") } }
    return null
}

private fun readHexBytes(ds: net.sylerio.bintools.DataSource): BinaryData {
    val len = Smartint.decode<UInt>(ds)
    // The length prefix counts hex characters, so a 64-byte key occupies 128 bytes of text.
    val hex = ds.readBytes(len.toInt()).decodeToString()
    return BinaryData.fromHex(hex)
}

private fun readHexString(ds: net.sylerio.bintools.DataSource): String {
    val len = Smartint.decode<UInt>(ds)
    return ds.readBytes(len.toInt()).decodeToString()
}

private fun readHexNullableString(ds: net.sylerio.bintools.DataSource): String? = when (ds.readByte()) {
    0.toByte() -> null
    else -> readHexString(ds)
}

/**
 * Like readNullableLong above, running out of data at the flag byte gives null, so the trailing
 * field is optional.
 */
private fun readHexNullableLong(ds: net.sylerio.bintools.DataSource): Long? = try {
    when (ds.readByte()) {
        0.toByte() -> null
        else -> Smartint.decode<Long>(ds)
    }
} catch (_: net.sylerio.bintools.DataSource.EndOfData) {
    null
}

fun ClientIdentityVaultPayload.signingKey(): SigningSecretKey =
    SigningSecretKey(signingSecretKey.toByteArray().asUByteArray())

/**
 * Uses the same derivation as storeClientSession, so a vault payload and a stored session built
 * from the same key yield equal principal ids.
 */
fun ClientIdentityVaultPayload.principalId(): PrincipalId =
    PrincipalId(
        BinaryData.of(signingKey().verifyingKey.keyBytes.asByteArray())
    )

suspend fun StoredClientSession.open(
    protection: LocalSecretProtection,
): RestoredClientSession? {
    // A session sealed by a different protection is not attempted and yields null.
    if (protection.id != protectionId) return null
    val signingKeyBytes = protection.open(sealedSigningSecretKey)
    // A session stored without a passphrase is still restored, with a null passphrase.
    val restoredVaultPassphrase = sealedVaultPassphrase?.let { protection.open(it) }
        ?.toByteArray()
        ?.decodeToString()
    return RestoredClientSession(
        principalId = principalId,
        signingKey = SigningSecretKey(signingKeyBytes.toByteArray().asUByteArray()),
        login = login,
        realm = realm,
        vaultId = vaultId,
        connectionProfile = connectionProfile,
        vaultPassphrase = restoredVaultPassphrase,
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
    )
}

suspend fun storeClientSession(
    signingKey: SigningSecretKey,
    protection: LocalSecretProtection,
    login: String?,
    realm: String?,
    vaultId: BinaryData?,
    connectionProfile: ClientConnectionProfile?,
    vaultPassphrase: String?,
    createdAtMs: Long,
    updatedAtMs: Long,
): StoredClientSession {
    // The principal id is stored unsealed, so a session can be identified without opening the
    // protection.
    val principalId = PrincipalId(BinaryData.of(signingKey.verifyingKey.keyBytes.asByteArray()))
    val sealedKey = protection.seal(BinaryData.of(signingKey.keyBytes.asByteArray()))
    val sealedVaultPw = vaultPassphrase?.let { protection.seal(BinaryData.fromUtf8(it)) }
    return StoredClientSession(
        principalId = principalId,
        login = login,
        realm = realm,
        vaultId = vaultId,
        connectionProfile = connectionProfile,
        protectionId = protection.id,
        sealedSigningSecretKey = sealedKey,
        sealedVaultPassphrase = sealedVaultPw,
        createdAtMs = createdAtMs,
        updatedAtMs = updatedAtMs,
    )
}
