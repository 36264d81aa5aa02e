/*
 * Helpers that pick a KDF policy by profile id, parse and normalize logins, derive a 32-byte alias
 * key and build signing payloads. Alias key derivation calls normalizeVaultLogin, which calls
 * parseVaultLogin, so the login format rules apply to all three.
 */
package net.sylerio.zetr.bus.protocol

/**
 * The when has no else branch, and TESTONLY returns the testOnly policy without checking
 * allowTestOnlyProfile.
 */
fun VaultPolicyConfig.policyFor(profileId: VaultKdfProfileId): VaultKdfPolicy =
    when (profileId) {
        VaultKdfProfileId.MEDIUM -> kdfProfiles.medium
        VaultKdfProfileId.PARANOID -> kdfProfiles.paranoid
        VaultKdfProfileId.TESTONLY -> kdfProfiles.testOnly
    }


fun parseVaultLogin(raw: String): VaultLogin {
    val value = raw.trim()
    require(value.isNotEmpty()) { "login must not be blank" }
    val at = value.indexOf('@')
    // With no '@', the whole trimmed input becomes the local part and nodeDomain keeps its
    // default.
    if (at < 0) return VaultLogin(localPart = value)
    // Rejects "a@b@c" because the first and last '@' differ, "@b" because at is 0, and "a@"
    // because at is length - 1.
    require(at == value.lastIndexOf('@') && at > 0 && at < value.length - 1) {
        "login must have form local_part or local_part@node_domain"
    }
    return VaultLogin(localPart = value.substring(0, at), nodeDomain = value.substring(at + 1))
}

fun normalizeVaultLogin(raw: String): String {
    val parsed = parseVaultLogin(raw)
    // Each part is trimmed and lowercased, so " Alice @Node" normalizes to "alice@node".
    val local = parsed.localPart.trim().lowercase()
    val domain = parsed.nodeDomain?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    return if (domain != null) "$local@$domain" else local
}

/**
 * Derives a 32-byte alias key from the realm and the normalized login using two
 * FNV-1a style hash lanes that are then cross-mixed.
 */
fun computeVaultAliasKey(login: String, realm: String): BinaryData {
    val normalized = normalizeVaultLogin(login)
    // The realm is trimmed but not lowercased, so realms that differ only in case give different
    // keys.
    val ctx = "zetr:alias:v1|${realm.trim()}|$normalized".toByteArray()
    var h1 = -0x340d631b7bdddcdbL
    var h2 = -0x61c8864680b583ebL
    for (b in ctx) {
        // Masking maps signed bytes to 0..255, so byte -1 contributes 255.
        val v = b.toLong() and 0xff
        h1 = h1 xor v
        h1 *= 0x100000001b3L
        // Adding 0x9d and starting from a different seed keep this lane apart from h1, even though
        // both lanes use the same multiplier.
        h2 = h2 xor (v + 0x9dL)
        h2 *= 0x100000001b3L
    }
    val out = ByteArray(32)
    out.writeU64(0, h1)
    out.writeU64(8, h2)
    // Long multiplication wraps on overflow, and each of these words mixes one lane with a
    // multiple of the other.
    out.writeU64(16, h1 xor (h2 * -0x6b2fb644ecceee15L))
    out.writeU64(24, h2 xor (h1 * -0xae502812aa7333L))
    return BinaryData.of(out)
}

/**
 * Argument order follows the signable constructor, so signer and verifier get equal bytes only if
 * both build them here.
 */
fun vaultBlobSigningPayload(blob: VaultBlob): BinaryData =
    WireCodec.pack(
        VaultBlobSignable.serializer(),
        VaultBlobSignable(
            blob.version,
            blob.vaultId,
            blob.ownerPrincipalId,
            blob.seq,
            blob.createdAtMs,
            blob.prevBlobHash,
            blob.kdfProfileId,
            blob.ciphertext,
            blob.ciphertextHash,
        ),
    )


/**
 * Packs the pointer fields in a fixed order so that signer and verifier hash identical bytes.
 */
fun aliasPointerSigningPayload(pointer: AliasPointer): BinaryData =
    WireCodec.pack(
        AliasPointerSignable.serializer(),
        AliasPointerSignable(
            pointer.version,
            pointer.aliasNorm,
            pointer.realm,
            pointer.aliasKey,
            pointer.ownerPrincipalId,
            pointer.vaultIdHint,
            pointer.latestSeqHint,
            pointer.pointerEnvelope,
            pointer.pointerHash,
            pointer.accessProofVerifier,
            pointer.updatedAtMs,
        ),
    )

/** Writes [value] as 8 big-endian bytes starting at [offset]. */
private fun ByteArray.writeU64(offset: Int, value: Long) {
    // ushr fills with zeros and toByte keeps the low 8 bits. There is no bounds check, so offset +
    // 7 must be inside the array.
    this[offset] = (value ushr 56).toByte()
    this[offset + 1] = (value ushr 48).toByte()
    this[offset + 2] = (value ushr 40).toByte()
    this[offset + 3] = (value ushr 32).toByte()
    this[offset + 4] = (value ushr 24).toByte()
    this[offset + 5] = (value ushr 16).toByte()
    this[offset + 6] = (value ushr 8).toByte()
    this[offset + 7] = value.toByte()
}
