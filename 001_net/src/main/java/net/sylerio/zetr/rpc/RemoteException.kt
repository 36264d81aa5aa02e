/*
 * Exception for a remote failure, holding an error code plus optional binary data and throwable.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

class RemoteException(
    val code: String,
    private val text: String?,
    private val extraData: BinaryData? = null,
    private val reason: Throwable? = null,
): Exception(text)
