/*
 * Wraps a MessageBody as a serializable package registered under the name mp2p.
 */
package selnero

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import net.sylerio.bipack.Extendable

@Extendable
@Serializable
@SerialName("mp2p")
class P2PMessage(val body: MessageBody): ZePackage() {
}
