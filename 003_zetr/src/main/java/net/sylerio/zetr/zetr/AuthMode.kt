package net.sylerio.zetr.zetr

/** Which form the authentication screen shows: sign in to an existing account, or create one. */
enum class AuthMode {
    LOGIN,
    REGISTER,
}
