/*
 * Pairs a display name and a private endpoint label with the RPC connection profile for a node.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

data class DeployedNetworkNodeProfile(
    val name: String,
    private val endpointLabel: String,
    val connectionProfile: ClientConnectionProfile,
)
