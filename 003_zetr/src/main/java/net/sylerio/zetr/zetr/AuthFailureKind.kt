package net.sylerio.zetr.zetr

/** What went wrong in an authentication step; the screen shows the failure's message. */
enum class AuthFailureKind {
    CONNECTION,
    INVALID_LOGIN,
    INVALID_CREDENTIALS,
    INVALID_INVITE,
    LOGIN_TAKEN,
    SESSION_RESTORE,
    UNKNOWN,
}
