package net.sylerio.zetr.zetr

/**
 * Thrown by a vault gateway when the node answered but refused the request; runGuardedNetworkAction
 * turns it back into its [failure].
 */
class AuthFailureException(
    val failure: AuthFailure,
) : Exception(failure.message)
