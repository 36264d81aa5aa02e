package net.sylerio.zetr.zetr

/** An available app version, as an update checker reports it. */
data class AppVersionInfo(
    val version: String,
    val downloadUrl: String? = null,
    val notes: String? = null,
)
