/*
 * Sealed result that tells the caller to send nothing, a rotation init, or a rotation commit for
 * the carried state.
 */
package net.sylerio.zetr.bus.protocol

internal sealed interface RotationSendAction {
    data object None : RotationSendAction
    data class SendInit(val state: OutboundRotationState) : RotationSendAction
    data class SendCommit(val state: OutboundRotationState) : RotationSendAction
}
