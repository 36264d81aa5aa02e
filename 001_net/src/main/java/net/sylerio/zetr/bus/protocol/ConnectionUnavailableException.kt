/*
 * IllegalStateException subtype for a connection that cannot be used; it carries only a message.
 */
package net.sylerio.zetr.bus.protocol

class ConnectionUnavailableException(
    message: String,
) : IllegalStateException(message)
