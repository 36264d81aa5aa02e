/*
 * An IllegalStateException subtype built from only a message string.
 */
package net.sylerio.zetr.rpc

class RpcSecurityException(message: String) : IllegalStateException(message)
