/*
 * Wraps one delivered client block as a kotlinx-serializable protocol frame.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nDeliverFrame(
    val delivered: DeliveredClientBlock
)
