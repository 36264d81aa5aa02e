package net.sylerio.zetr.bus.protocol

/** How C2n frames travel over a WebSocket: binary frames, or text frames holding base64url. */
enum class C2nWebSocketMode {
    BINARY,
    TEXT_BASE64,
}
