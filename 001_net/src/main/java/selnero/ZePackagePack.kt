/*
 * Encodes any ZePackage into BinaryData through WireCodec, using the sealed base-class serializer.
 */
package selnero

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

fun ZePackage.pack(): BinaryData {
    return WireCodec.pack(ZePackage.serializer(), this)
}
