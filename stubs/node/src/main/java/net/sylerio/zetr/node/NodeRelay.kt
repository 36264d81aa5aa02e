// Stand-in for the node, which is not in this repository: store-and-forward relay between clients.
package net.sylerio.zetr.node

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Every block is kept per endpoint (principal + endpoint id) until that endpoint commits it, sent
 * at once to the endpoint's live connections, and sent again when the endpoint reconnects.
 * Blocks for a principal the node has not seen yet wait in a backlog that every endpoint of that
 * principal receives when it first connects.
 */
internal class NodeRelay {
    private val lock = Mutex()
    private val queues = HashMap<EndpointKey, LinkedHashMap<BlockId, DeliveredClientBlock>>()
    private val endpointsByPrincipal = HashMap<PrincipalId, MutableSet<EndpointKey>>()
    private val connections = HashMap<EndpointKey, MutableSet<NodeConnection>>()
    private val backlog = HashMap<PrincipalId, LinkedHashMap<BlockId, DeliveredClientBlock>>()

    /** Registers a connection and sends it everything its endpoint has not committed yet. */
    suspend fun attach(connection: NodeConnection) = lock.withLock {
        val key = connection.endpoint
        val queue = queues.getOrPut(key) {
            LinkedHashMap(backlog[key.principal].orEmpty())
        }
        endpointsByPrincipal.getOrPut(key.principal) { mutableSetOf() }.add(key)
        connections.getOrPut(key) { mutableSetOf() }.add(connection)
        queue.values.forEach(connection::deliver)
    }

    suspend fun detach(connection: NodeConnection) = lock.withLock {
        connections[connection.endpoint]?.remove(connection)
        Unit
    }

    suspend fun relay(delivered: DeliveredClientBlock, recipients: Collection<PrincipalId>) = lock.withLock {
        for (recipient in recipients.distinct()) {
            val endpoints = endpointsByPrincipal[recipient]
            if (endpoints.isNullOrEmpty()) {
                backlog.getOrPut(recipient) { LinkedHashMap() }[delivered.blockId] = delivered
                continue
            }
            for (key in endpoints) {
                queues.getOrPut(key) { LinkedHashMap() }[delivered.blockId] = delivered
                connections[key]?.forEach { it.deliver(delivered) }
            }
        }
    }

    suspend fun commit(endpoint: EndpointKey, blockId: BlockId) = lock.withLock {
        queues[endpoint]?.remove(blockId)
        Unit
    }

    /** The endpoint ids the principal's sessions have presented (those without one left out). */
    suspend fun endpointIdsOf(principal: PrincipalId): List<BinaryData> = lock.withLock {
        endpointsByPrincipal[principal].orEmpty().mapNotNull { it.endpointId }
    }

    /** Live connections, blocks waiting for a commit or a first connection, and known endpoints. */
    suspend fun counts(): RelayCounts = lock.withLock {
        RelayCounts(
            liveConnections = connections.values.sumOf { it.size }.toLong(),
            queuedBlocks = (queues.values.sumOf { it.size } + backlog.values.sumOf { it.size }).toLong(),
            endpoints = queues.size.toLong(),
        )
    }
}

internal class RelayCounts(val liveConnections: Long, val queuedBlocks: Long, val endpoints: Long)
