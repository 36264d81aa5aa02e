package net.sylerio.zetr.zetr

/** Where an authenticated session came from. */
enum class AuthSource {
    LOCAL_SESSION,
    VAULT_RECOVERY,
    VAULT_REGISTRATION,
}
