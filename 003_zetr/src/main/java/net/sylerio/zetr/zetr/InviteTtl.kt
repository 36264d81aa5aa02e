package net.sylerio.zetr.zetr

/** The "Expires in" choices of an invite code. */
enum class InviteTtl(val label: String, val seconds: Long) {
    ONE_HOUR("1 hour", 60L * 60),
    ONE_DAY("1 day", 24L * 60 * 60),
    ONE_WEEK("7 days", 7L * 24 * 60 * 60),
    ONE_MONTH("30 days", 30L * 24 * 60 * 60),
}
