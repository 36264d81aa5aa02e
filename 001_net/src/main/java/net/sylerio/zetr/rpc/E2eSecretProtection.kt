package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Reversible transform: [seal] protects binary data, [open] restores it.
 */
interface E2eSecretProtection {
    val id: String
    /**
     * open(seal(x)) must return x for the transform named by id.
     */
    fun seal(payload: BinaryData): BinaryData
    fun open(payload: BinaryData): BinaryData
}
