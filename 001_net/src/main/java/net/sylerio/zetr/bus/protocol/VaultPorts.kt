package net.sylerio.zetr.bus.protocol

object VaultPorts {
    /** Bus port used for vault RPC. */
    val VAULT_RPC: BusPort = 0xa822u
}
