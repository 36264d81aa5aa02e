/*
 * Holds a single fixed unsigned 16-bit constant for attachment RPC.
 */
package net.sylerio.zetr.bus.protocol

object AttachmentPorts {
    val ATTACHMENT_RPC: UShort = 0xA82Cu
}
