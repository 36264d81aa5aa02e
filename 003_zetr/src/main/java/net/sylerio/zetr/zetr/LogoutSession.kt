/*
 * Logs out through the repository, always asking it to forget the local session.
 */
package net.sylerio.zetr.zetr

internal suspend fun logoutSession(authController: AuthenticationRepository) {
    authController.logout(forgetLocalSession = true)
}
