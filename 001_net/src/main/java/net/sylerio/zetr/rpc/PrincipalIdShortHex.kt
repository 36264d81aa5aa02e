package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Gives the first 8 hex characters of the id's value.
 */
private fun PrincipalId.shortHex(): String = value.toHex().take(8)
