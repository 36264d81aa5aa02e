// Stand-in for the node, which is not in this repository: diagnostics incidents.
package net.sylerio.zetr.node

import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DiagnosticsIncidentRecord
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.DiagnosticsResolveResult
import net.sylerio.zetr.rpc.DiagnosticsRpc
import net.sylerio.zetr.rpc.DiagnosticsUploadResult

/**
 * Uploaded logs kept as incidents for a fixed time under a random id. An incident is resolved by
 * the principal that uploaded it or by an admin.
 */
internal class DiagnosticsService(private val access: AdminAccessService) {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-diagnostics")), DiagnosticsPorts.DIAGNOSTICS_RPC)

    private val lock = Mutex()
    private val incidents = HashMap<String, DiagnosticsIncidentRecord>()

    init {
        service.on(DiagnosticsRpc.upload, DiagnosticsUploadResult.serializer()) { call, request ->
            val nowSec = Clock.System.now().epochSeconds
            val record = DiagnosticsIncidentRecord(
                incidentId = BinaryData.random(INCIDENT_ID_BYTES).toHex(),
                principalHex = call.caller.toHex(),
                uploadedAtSec = nowSec,
                platform = request.platform,
                appVersion = request.appVersion,
                sizeBytes = request.log.encodeToByteArray().size.toLong(),
                notes = request.notes,
                loginName = request.loginName,
                log = request.log,
            )
            lock.withLock {
                purgeExpired(nowSec)
                incidents[record.incidentId] = record
            }
            DiagnosticsUploadResult(record.incidentId, expiresAtSec(record))
        }
        service.on(DiagnosticsRpc.resolve, DiagnosticsResolveResult.serializer()) { call, request ->
            val isAdmin = access.isAdmin(call.caller)
            lock.withLock {
                purgeExpired(Clock.System.now().epochSeconds)
                val record = incidents[request.incidentId]
                if (record == null || (record.principalHex != call.caller.toHex() && !isAdmin)) {
                    DiagnosticsResolveResult(false)
                } else {
                    incidents[record.incidentId] = record.copy(resolved = true)
                    DiagnosticsResolveResult(true)
                }
            }
        }
    }

    private fun expiresAtSec(record: DiagnosticsIncidentRecord): Long = record.uploadedAtSec + RETENTION_SEC

    private fun purgeExpired(nowSec: Long) {
        incidents.entries.removeAll { expiresAtSec(it.value) < nowSec }
    }

    private companion object {
        const val INCIDENT_ID_BYTES = 12
        const val RETENTION_SEC = 30L * 24 * 60 * 60
    }
}
