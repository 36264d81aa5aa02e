/*
 * Login name made of a local part and an optional node domain.
 */
package net.sylerio.zetr.bus.protocol

data class VaultLogin(
    val localPart: String,
    val nodeDomain: String? = null,
)
