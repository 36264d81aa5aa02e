package net.sylerio.zetr.bus.protocol

import kotlin.jvm.JvmInline

/** What a block carries, as a set of [Flag]s. */
@JvmInline
value class BlockKind(val flags: Int) {
    enum class Flag(val bit: Int) {
        /** An operation block: an application payload sent from one port to another. */
        OP(1),
    }

    fun hasFlag(flag: Flag): Boolean = flags and flag.bit != 0
}

/**
 * The kind of this block. Every block on the C2n wire is an operation block (PUBLISH and DELIVER
 * frames carry nothing else), so each one is OP.
 */
fun ClientBlock.kind(): BlockKind = BlockKind(BlockKind.Flag.OP.bit)
