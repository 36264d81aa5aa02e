package selnero

import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Parse a user-pasted invite code (base64url `WireCodec`-packed [ContactInvite])
 * back into the struct, or null if it isn't one.
 */
fun parseInviteCode(code: String): ContactInvite? = runCatching {
    if (code.isBlank()) return@runCatching null
    // Any decode or unpack failure is caught by runCatching and returns null.
    WireCodec.unpack(ContactInvite.serializer(), BinaryData.of(code.decodeBase64Url()))
}.getOrNull()

/** Render as the public invite URL. */
fun ContactInvite.toInviteUrl(): String =
    "https://invite.example/invite?c=" + WireCodec.pack(ContactInvite.serializer(), this).toByteArray().encodeToBase64Url()

/** Extract and parse the `c=` base64url code from an invite URL. */
fun parseInviteUrl(url: String): ContactInvite? = runCatching {
    // Without "?c=" the whole string is kept, so a bare code also parses; the code must be the
    // first query parameter, and anything after "&" is dropped.
    parseInviteCode(url.substringAfter("?c=").substringBefore("&"))
}.getOrNull()
