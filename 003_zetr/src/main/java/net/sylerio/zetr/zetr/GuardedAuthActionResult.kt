/*
 * Holds an auth action's outcome: a Success value, or a Failure carrying an AuthFailure.
 */
package net.sylerio.zetr.zetr

sealed interface GuardedAuthActionResult<out T> {
    data class Success<T>(
        val value: T,
    ) : GuardedAuthActionResult<T>

    data class Failure(
        val failure: AuthFailure,
    ) : GuardedAuthActionResult<Nothing>
}
