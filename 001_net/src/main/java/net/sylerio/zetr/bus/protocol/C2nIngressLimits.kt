/*
 * Holds three ingress bounds (accept queue size, per-connection frame queue size and maximum frame
 * bytes, 1,048,576 by default), each required to be positive.
 */
package net.sylerio.zetr.bus.protocol

data class C2nIngressLimits(
    val acceptQueueCapacity: Int = 128,
    val perConnectionFrameQueueCapacity: Int = 32,
    val maxFrameBytes: Int = 1024 * 1024,
) {
    /**
     * A zero or negative bound makes construction throw IllegalArgumentException.
     */
    init {
        require(acceptQueueCapacity > 0) { "acceptQueueCapacity must be > 0" }
        require(perConnectionFrameQueueCapacity > 0) {
            "perConnectionFrameQueueCapacity must be > 0"
        }
        require(maxFrameBytes > 0) { "maxFrameBytes must be > 0" }
    }
}
