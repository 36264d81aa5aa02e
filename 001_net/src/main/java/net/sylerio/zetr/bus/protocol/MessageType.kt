package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Kind of payload a node-to-node [BusMessage] carries; one value per message class. */
@Serializable
enum class MessageType {
    PUBLISH_REQUEST,
    COMMIT_CURSOR_REQUEST,
    PROBE_REQUEST,
    PROBE_ACK,
    AUTHZ_DIGEST_REQUEST,
    AUTHZ_DIGEST_RESPONSE,
    AUTHZ_PULL_REQUEST,
    AUTHZ_PULL_RESPONSE,
    AUTHZ_PUSH_REQUEST,
    ACCESS_INVITE_DIGEST_REQUEST,
    ACCESS_INVITE_DIGEST_RESPONSE,
    ACCESS_INVITE_PULL_REQUEST,
    ACCESS_INVITE_PULL_RESPONSE,
    ACCESS_INVITE_PUSH_REQUEST,
}
