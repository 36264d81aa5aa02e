/*
 * Protocol failure as an IllegalStateException, optionally holding a WireError kept private.
 */
package net.sylerio.zetr.bus.protocol

class C2nProtocolException(
    message: String,
    private val wireError: WireError? = null,
) : IllegalStateException(message)
