/*
 * Derives deterministic slot ids and content hashes for self-store records. A slot id is the hash
 * of a versioned prefix, the owner bytes, the trimmed namespace and the trimmed logical name,
 * joined by "|".
 */
package net.sylerio.zetr.bus.protocol

fun computeSelfStoreSlotId(
    ownerPrincipalId: PrincipalId,
    namespace: String,
    logicalName: String,
): BinaryData {
    // Blank values are rejected before trimming. Trimming then makes " notes " and "notes" map to
    // the same slot.
    require(namespace.isNotBlank()) { "namespace must not be blank" }
    require(logicalName.isNotBlank()) { "logicalName must not be blank" }
    val prefix = "zetr:self-store:slot:v1|".encodeToByteArray()
    val owner = ownerPrincipalId.value.toByteArray()
    val separator = "|".encodeToByteArray()
    val ns = namespace.trim().encodeToByteArray()
    val name = logicalName.trim().encodeToByteArray()
    // Layout is prefix, owner, "|", namespace, "|", name, filled in order by the offset steps
    // below.
    val material = ByteArray(prefix.size + owner.size + separator.size + ns.size + separator.size + name.size)
    var offset = 0
    prefix.copyInto(material, offset)
    offset += prefix.size
    owner.copyInto(material, offset)
    offset += owner.size
    separator.copyInto(material, offset)
    offset += separator.size
    ns.copyInto(material, offset)
    offset += ns.size
    separator.copyInto(material, offset)
    offset += separator.size
    name.copyInto(material, offset)
    return WireCodec.hash(BinaryData.of(material))
}

/**
 * Hashes the whole packed head, signature included, unlike the signable used for signing.
 */
fun selfStoredHeadHash(head: SelfStoredHead): BinaryData =
    WireCodec.hash(WireCodec.pack(SelfStoredHead.serializer(), head))

fun selfStoredBlobHash(blob: SelfStoredBlob): BinaryData =
    WireCodec.hash(WireCodec.pack(SelfStoredBlob.serializer(), blob))
