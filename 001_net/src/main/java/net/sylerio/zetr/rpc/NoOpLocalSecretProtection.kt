/*
 * Pass-through LocalSecretProtection with id "noop": seal and open each return their argument
 * unchanged, so they invert each other.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

object NoOpLocalSecretProtection : LocalSecretProtection {
    override val id: String = "noop"

    override fun seal(secret: BinaryData): BinaryData = secret

    override fun open(sealed: BinaryData): BinaryData = sealed
}
