/*
 * Serializable host, port, transport profile and two public keys for one node.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class NodeEndpoint(
    val nodeId: NodeId,
    val host: String,
    @Unsigned
    val port: Int,
    val transportProfileId: String,
    val signingPublicKey: BinaryData,
    val encryptionPublicKey: BinaryData,
) {
    init {
        // require throws IllegalArgumentException at construction when the node id bytes differ
        // from the signing key.
        require(nodeId.value == signingPublicKey) { "nodeId must equal signingPublicKey bytes" }
    }
}
