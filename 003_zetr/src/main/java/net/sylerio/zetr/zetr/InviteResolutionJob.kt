/*
 * Resolves an invite code into contacts for the session's principal.
 */
package net.sylerio.zetr.zetr

internal class InviteResolutionJob(
    private val code: String,
    private val session: AuthenticatedSession,
) {
    fun resolve(): InviteContactResolution =
        resolveInviteContacts(code, session.principalId)
}
