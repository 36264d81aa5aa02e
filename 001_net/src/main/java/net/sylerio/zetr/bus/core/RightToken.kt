package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** Names one operation a tier or an entitlement allows or denies. */
@Serializable
@JvmInline
value class RightToken(val value: String)
