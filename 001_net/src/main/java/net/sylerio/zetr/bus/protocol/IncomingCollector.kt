/*
 * Decrypts inbound end-to-end blocks before passing them downstream. Each block's payload is
 * parsed as an envelope and opened with each cached inbound key for the sender. If none opens it
 * and the key resolver is the advanced kind, a key is derived from the envelope's handshake fields
 * and, when a session resolver exists, installed so it joins the cached keys. Opened blocks pass
 * replay and rotation-control checks before being re-emitted with the plaintext payload;
 * unparsable or unopenable blocks go through unchanged only when strictInboundOnly is off.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingCollector(
    private val session: ProtectedClientSession,
    private val downstream: FlowCollector<DeliveredClientBlock>
) : FlowCollector<DeliveredClientBlock> {

    override suspend fun emit(delivered: DeliveredClientBlock) {
        val sender = delivered.block.from
        val senderHex = sender.value.toHex().take(8)
        val blockHex = delivered.blockId.toHex().take(8)
        session.trace(
            "inbound block=$blockHex sender=$senderHex port=${delivered.block.port} fromPort=${delivered.block.fromPort}"
        )
        // The yield calls between steps let other coroutines run during this per-block crypto
        // work.
        yield()

        val envelope = E2eEnvelopeCodec.decodeEnvelope(delivered.block.payload)
        yield()
        if (envelope == null) {
            session.trace("inbound block=$blockHex drop=no-envelope strictInboundOnly=${session.config.strictInboundOnly}")
            // A payload that is not an envelope is forwarded as it is in non-strict mode and
            // silently dropped in strict mode.
            if (!session.config.strictInboundOnly) downstream.emit(delivered)
            return
        }

        // This is a var because it is re-read after a handshake key is installed, so that matched
        // can point at the installed entry.
        var inboundKeys = session.resolveInboundKeys(sender.value)
        var matched: E2eSessionSharedKey? = null
        var plain: BinaryData? = null
        // The first key that opens the payload wins, so the order returned by resolveInboundKeys
        // decides which entry is matched.
        for (entry in inboundKeys) {
            yield()
            val opened = E2eEnvelopeCodec.open(
                payload = delivered.block.payload,
                block = delivered.block,
                myId = PrincipalId(session.clientId),
                sharedKey = entry.sharedKey
            )
            if (opened != null) {
                matched = entry
                plain = opened
                yield()
                break
            }
        }
        var sharedKey = matched?.sharedKey
        // No cached key opened the envelope: try to derive one from the handshake parameters
        if (sharedKey == null && session.keyResolver is E2eAdvancedKeyResolver) {
            val senderEph = envelope.senderEphemeralPublic
            val prekeyId = envelope.recipientPrekeyId
            val prekeyClaimId = envelope.recipientPrekeyClaimId
            val wrappedShared = envelope.wrappedSharedKey
            // Both the ephemeral public key and the prekey id are required, while the claim id and
            // the wrapped shared key may be null and are passed on as they are.
            if (senderEph == null || prekeyId == null) {
                session.trace(
                    "inbound block=$blockHex cached-keys-failed=${inboundKeys.size} " +
                        "no-handshake-params senderEph=${senderEph != null} prekeyId=${prekeyId != null}"
                )
            } else {
                session.trace(
                    "inbound block=$blockHex cached-keys-failed=${inboundKeys.size} trying-handshake " +
                        "prekeyId=${prekeyId.toHex().take(8)}"
                )
                yield()
                sharedKey = session.keyResolver.resolveForInboundHandshake(
                    sender = sender.value,
                    senderEphemeralPublic = senderEph,
                    recipientPrekeyId = prekeyId,
                    recipientPrekeyClaimId = prekeyClaimId,
                    wrappedSharedKey = wrappedShared
                )
                yield()
                session.trace("inbound block=$blockHex handshake-result=${if (sharedKey != null) "ok" else "null"}")
                // A derived key is persisted only when a session resolver exists. The old key is
                // retained until now plus oldKeyRetainSec, so at now 1000 with 600 retained
                // seconds the previous key lasts until 1600.
                if (sharedKey != null && session.sessionResolver != null) {
                    val nowSec = nowSec()
                    session.sessionResolver.installNegotiatedSessionKey(
                        remote = sender.value,
                        sharedKey = sharedKey,
                        generatedAtSec = nowSec,
                        retainPreviousUntilSec = nowSec + session.rotationConfig.oldKeyRetainSec
                    )
                    inboundKeys = session.resolveInboundKeys(sender.value)
                    // The entry is found by key equality; if none matches, matched stays null and
                    // rotation-control handling below is skipped.
                    matched = inboundKeys.firstOrNull { it.sharedKey == sharedKey }
                }
            }
        }

        // This runs only for a handshake-derived key, since a cached key that opened the payload
        // already set plain.
        if (plain == null && sharedKey != null) {
            yield()
            plain = E2eEnvelopeCodec.open(
                payload = delivered.block.payload,
                block = delivered.block,
                myId = PrincipalId(session.clientId),
                sharedKey = sharedKey
            )
            yield()
            if (plain == null) {
                session.trace("inbound block=$blockHex drop=decrypt-failed-with-shared-key")
            }
        }

        if (plain == null) {
            // In non-strict mode an envelope that could not be decrypted is forwarded still
            // encrypted.
            if (!session.config.strictInboundOnly) {
                downstream.emit(delivered)
                return
            }
            session.trace(
                "inbound block=$blockHex drop=decrypt-failed strictInboundOnly=true " +
                    "cached=${inboundKeys.size} sharedKey=${sharedKey != null}"
            )
            return
        }
        // The replay check runs only after successful decryption, and the block is dropped when
        // markInboundReplaySeen returns true.
        if (session.config.rejectInboundReplays && session.markInboundReplaySeen(envelope)) {
            session.trace("inbound block=$blockHex drop=replay")
            return
        }
        // When the rotation handler returns true, the block is consumed here and never reaches
        // downstream.
        if (matched != null && session.handleRotationControlInbound(sender, plain, envelope, matched)) {
            session.trace("inbound block=$blockHex rotation-control")
            return
        }
        yield()
        session.trace("inbound block=$blockHex accepted")
        // Only the payload is replaced, and every other field of the block and the delivery is
        // copied over unchanged.
        downstream.emit(
            delivered.copy(
                block = delivered.block.copy(
                    payload = plain
                )
            )
        )
    }
}
