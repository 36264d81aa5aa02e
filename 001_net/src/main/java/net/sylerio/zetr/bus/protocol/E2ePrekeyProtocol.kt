/*
 * Builds the bytes a bundle signature covers by copying the version, principal ids, prekey id and
 * key, and timestamps into E2ePrekeyBundleSignable, leaving out ownerSignature, and packing it
 * with WireCodec.
 */
package net.sylerio.zetr.bus.protocol

fun e2ePrekeyBundleSigningPayload(bundle: E2ePrekeyBundle): BinaryData =
    WireCodec.pack(
        E2ePrekeyBundleSignable.serializer(),
        E2ePrekeyBundleSignable(
            version = bundle.version,
            ownerPrincipalId = bundle.ownerPrincipalId,
            routingPrincipalId = bundle.routingPrincipalId,
            signedPrekeyId = bundle.signedPrekeyId,
            signedPrekeyPublic = bundle.signedPrekeyPublic,
            updatedAtMs = bundle.updatedAtMs,
            expiresAtMs = bundle.expiresAtMs,
        ),
    )
