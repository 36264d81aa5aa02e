package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Local persistence protection for small secrets.
 */
public interface LocalSecretProtection {
    public val id: String
    public fun seal(data: BinaryData): BinaryData
    public fun open(data: BinaryData): BinaryData
}
