package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Why a self-store put or delete was refused. */
@Serializable
enum class SelfStoreMutationFailureReason {
    /** The expected head hash is not the current head. */
    STALE_HEAD,
    /** The new head's seq does not follow the current one. */
    SEQ_CONFLICT,
    /** The head, blob or request does not agree with itself. */
    INVALID_REQUEST,
}
