/*
 * Sign-in status is a closed set of three states: signed out with an optional failure, busy, or
 * authenticated with a session.
 */
package net.sylerio.zetr.zetr

internal sealed interface AuthState {
    data class SignedOut(
        val status: String,
        val failure: AuthFailure? = null,
    ) : AuthState

    data class Busy(
        val status: String,
    ) : AuthState

    data class Authenticated(
        val session: AuthenticatedSession,
        val status: String,
        val syncNotice: SyncNotice? = null,
    ) : AuthState

    /**
     * Not an AuthState itself; it only rides along on Authenticated.
     */
    data class SyncNotice(
        val message: String,
        val inProgress: Boolean = false,
    )
}
