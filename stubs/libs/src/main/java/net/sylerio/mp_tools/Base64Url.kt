// Stand-in for the maker's mp_tools library (base64url): only the members the callers use.
package net.sylerio.mp_tools

import java.util.Base64

/** URL-safe base64 without padding. */
fun ByteArray.encodeToBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

@JvmName("encodeBytesToBase64Url")
fun encodeToBase64Url(bytes: ByteArray): String = bytes.encodeToBase64Url()

/** Accepts URL-safe base64 with or without padding. */
fun String.decodeBase64Url(): ByteArray = Base64.getUrlDecoder().decode(this)
