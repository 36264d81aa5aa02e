/*
 * Rebuilds a group id by base64url-decoding the first saved string; an empty list gives null.
 */
package net.sylerio.zetr.zetr

import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData

import selnero.GroupId

internal fun restoreGroupId(restored: List<String>): GroupId? =
    restored.firstOrNull()
        ?.let { GroupId(BinaryData.of(it.decodeBase64Url())) }
