package net.sylerio.zetr.bus.protocol

/** State of a client's connection to its node. */
enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
    CLOSED,
}
