/*
 * Carries an authentication failure's kind, a message and optional details.
 */
package net.sylerio.zetr.zetr

data class AuthFailure(
    val kind: AuthFailureKind,
    val message: String,
    val details: String? = null,
)
