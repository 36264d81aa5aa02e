package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmStatic

object DiagnosticsPorts {
    /**
     * RPC used to upload diagnostics.
     */
    @JvmStatic
    val DIAGNOSTICS_RPC: UShort = 0xA82Bu
}
