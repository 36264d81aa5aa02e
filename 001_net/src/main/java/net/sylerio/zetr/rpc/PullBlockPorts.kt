/*
 * Declares the unsigned 16-bit PULL_BLOCK_RPC value; @JvmStatic gives Java callers a static
 * getter.
 */
package net.sylerio.zetr.rpc

import kotlin.jvm.JvmStatic

object PullBlockPorts {
    @JvmStatic
    val PULL_BLOCK_RPC: UShort = 0xA82Du
}
