/*
 * Builds data for previews and demo mode: one signed-in session, two group summaries and two
 * contacts, with no node involved. Each call makes new signing keys and random group ids, so
 * results differ between calls.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.Contact
import selnero.GroupId

/** A signed-in session with a fresh key and no network, for previews. */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun previewSession(): AuthenticatedSession {
    // The principal id is taken from this key's verifying key bytes, so each preview session gets
    // a new identity.
    val key = SigningSecretKey.new()
    // vaultId is null, so this session is tied to no vault.
    return AuthenticatedSession(
        principalId = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes)),
        signingKey = key,
        login = "previewuser",
        realm = "zetr",
        vaultId = null,
        source = AuthSource.LOCAL_SESSION,
        privateKeyBase64Url = "",
    )
}

/** Groups shown in demo mode, where no node holds any. */
internal fun demoGroups(): List<GroupSummary> {
    // Both entries share this one timestamp, so the second is exactly five minutes older than the
    // first.
    val now = Clock.System.now()
    // Only the second entry is marked as the user's own, and only it carries a delivery status.
    return listOf(
        GroupSummary(
            id = GroupId.random(),
            title = "Welcome",
            avatarLabel = "W",
            lastMessage = "This is the demo: nothing leaves this device.",
            lastActivityAt = now,
            isLastMessageMine = false,
        ),
        GroupSummary(
            id = GroupId.random(),
            title = "Notes to self",
            avatarLabel = "N",
            lastMessage = "Drafts stay here until you sign in to a node.",
            lastActivityAt = now - 5.minutes,
            isLastMessageMine = true,
            deliveryStatus = GroupDeliveryStatus.SENT,
        ),
    )
}

/** Contacts shown in demo mode. */
@OptIn(ExperimentalUnsignedTypes::class)
internal fun demoContacts(): List<Contact> =
    listOf("alice", "bob").map { nick ->
        Contact(PrincipalId(BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes)), nick)
    }
