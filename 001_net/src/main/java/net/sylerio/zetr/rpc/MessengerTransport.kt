/*
 * Decides from a delivered block's port and fromPort whether it counts as messenger-protected
 * transport.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

fun isMessengerProtectedTransportBlock(delivered: DeliveredClientBlock): Boolean {
    val block = delivered.block
    return block.port == 411.toUShort() ||
        (block.port == 410.toUShort() && block.fromPort == 411.toUShort()) ||
        block.port == (-2).toUShort()
}
