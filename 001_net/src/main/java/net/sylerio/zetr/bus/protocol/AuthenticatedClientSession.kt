/*
 * Extends ClientSession so that the session also exposes a secret signing key used for
 * authentication.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey

interface AuthenticatedClientSession : ClientSession {
    val authenticationSigningKey: SigningSecretKey
}
