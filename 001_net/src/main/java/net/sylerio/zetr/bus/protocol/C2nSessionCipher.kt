/*
 * Sends and receives encrypted frames for one session. Each payload is wrapped with its frame type
 * and a sequence number, packed by WireCodec and encrypted with the session key. Decryption
 * reverses these steps and accepts only the next sequence number in order. The two counters make
 * an instance stateful, so a stream needs one instance used in order.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SafeKeyExchange

class C2nSessionCipher(
    private val sessionKey: SafeKeyExchange.SessionKey,
) {
    private var sendSeq: Long = 0
    private var recvSeq: Long = 0

    fun encrypt(frameType: C2nFrameType, payload: BinaryData): BinaryData {
        // The counter starts at 0 and is raised before use, so the first frame sent carries seqNo
        // 1.
        sendSeq += 1
        val frame = C2nEncryptedFrame(
            seqNo = sendSeq,
            frameType = frameType,
            payload = payload
        )
        val plain = WireCodec.pack(C2nEncryptedFrame.serializer(), frame)
        val ct = sessionKey.encrypt(plain.toByteArray().asUByteArray())
        return BinaryData.of(ct)
    }

    fun decrypt(encrypted: BinaryData): Pair<C2nFrameType, BinaryData> {
        val plainBytes = sessionKey.decrypt(encrypted.toByteArray().asUByteArray())
        val plain = BinaryData.of(plainBytes)
        val frame = WireCodec.unpack(C2nEncryptedFrame.serializer(), plain)
        val expected = recvSeq + 1
        // A repeated, skipped or reordered frame throws here. For example, after frame 3, a frame
        // with seqNo 5 fails and recvSeq stays 3.
        if (frame.seqNo != expected) {
            throw C2nProtocolException("invalid encrypted frame sequence: expected $expected, got ${frame.seqNo}")
        }
        recvSeq = frame.seqNo
        return frame.frameType to frame.payload
    }

    companion object
}
