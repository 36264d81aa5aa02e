/*
 * Holds the two 32-byte keys that VaultCrypto derives from a passphrase.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

data class VaultDerivedKeys(
    val wrapKey: BinaryData,
    val accessKey: BinaryData,
)
