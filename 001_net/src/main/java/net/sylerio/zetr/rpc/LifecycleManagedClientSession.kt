package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

/** Wraps a ClientSession and runs [onClose] before closing the delegate. */
internal class LifecycleManagedClientSession(
    private val delegate: ClientSession,
    private val onClose: suspend () -> Unit,
) : ClientSession by delegate {
    /**
     * The hook runs while the delegate is still open, so it may still use the session. Each call
     * to close runs the hook again.
     */
    override suspend fun close() {
        // Failures of the close hook are ignored so the delegate is always closed.
        runCatching { onClose() }
        delegate.close()
    }
}
