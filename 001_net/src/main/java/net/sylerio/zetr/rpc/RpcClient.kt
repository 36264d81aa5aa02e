/*
 * Sends command invocations to one remote principal's port over a client session and waits for the
 * matching replies. exec picks the signing keys, calls execOnce and retries when the remote
 * answers "server-busy". execOnce encodes the invocation and registers a WaitHandle under a fresh
 * serial in waitHandles, guarded by access. It then publishes the invocation and awaits the handle
 * for up to maxWait. Coroutines started at construction open the sender, pass incoming blocks to
 * RpcClientIncomingCollector and fail pending calls on disconnect; close stops them and cancels
 * calls still waiting.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.mp_tools.globalDefer
import net.sylerio.mp_tools.globalLaunch
import net.sylerio.zetr.bus.protocol.AuthenticatedClientSession
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.open
import net.sylerio.zetr.bus.protocol.toBinaryData
import net.sylerio.zetr.trace.ZetrTrace

class RpcClient internal constructor(
    val clientSession: ClientSession,
    val remoteId: PrincipalId,
    internal val expectedSignerId: PrincipalId = remoteId,
    val remotePort: UShort,
    private val maxWait: Duration = 50.seconds,
    private val serverBusyRetryCount: Int = 3,
    private val serverBusyRetryDelay: Duration = 750.milliseconds,
    private val useAuthentication: Boolean = false,
    private val signingKey: SigningSecretKey? = null,
) {

    /**
     * Takes its settings from RpcClientConfig and always uses remoteId as expectedSignerId.
     */
    constructor(
        clientSession: ClientSession,
        remoteId: PrincipalId,
        remotePort: UShort,
        config: RpcClientConfig
    ) : this(
        clientSession = clientSession,
        remoteId = remoteId,
        expectedSignerId = remoteId,
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
        signingKey = config.signingKey,
    )

    /**
     * Computed once so that each trace line carries a short remote prefix without re-encoding the
     * id.
     */
    private val traceRemote = remoteId.value.toHex().take(8)

    /**
     * Reused as the recipients of every published block, since this client only ever talks to
     * remoteId.
     */
    private val remoteList = listOf(remoteId)

    /**
     * An AtomicLong lets concurrent exec calls draw distinct serials without holding the lock.
     */
    private val serial = AtomicLong(0)

    internal data class PendingResult(val serial: UInt, val handle: WaitHandle, val result: DecodedRpcMessage<Command.Result>)

    /**
     * Null for a plain session; exec then needs an explicit signingKey whenever authentication is
     * on.
     */
    private val authenticatedSession = clientSession as? AuthenticatedClientSession

    /**
     * Each change to waitHandles in this class is made while holding this lock.
     */
    val access = Mutex()
    internal val waitHandles = mutableMapOf<UInt, WaitHandle>()

    /**
     * requireSignedResponse is set in execOnce when authentication is on or any signer was used.
     */
    internal data class WaitHandle(
        val result: CompletableDeferred<DecodedRpcMessage<Command.Result>>,
        val requireSignedResponse: Boolean,
        val commandLabel: String,
    )

    init {
        require(serverBusyRetryCount >= 0) { "serverBusyRetryCount must be >= 0" }
        require(serverBusyRetryDelay.isPositive()) { "serverBusyRetryDelay must be > 0" }
    }

    /**
     * Opens the session once; send and incomingPump both await this same result, so the first call
     * to either may suspend until opening finishes.
     */
    private val deferredSender = globalDefer {
        clientSession.open()
    }

    /**
     * Keeps the previous state so that only transitions are traced. Leaving CONNECTED fails every
     * pending call at once, instead of letting each one wait out maxWait.
     */
    private val connectionWatcher = globalLaunch {
        var wasConnected = clientSession.connectionState.value == ConnectionState.CONNECTED
        clientSession.connectionState.collect { state ->
            if (state == ConnectionState.CONNECTED) {
                if (!wasConnected) {
                    trace("reconnected localPort=${clientSession.clientId.toHex().take(8)} remotePort=${remotePort}")
                }
                wasConnected = true
            } else if (wasConnected) {
                wasConnected = false
                trace("disconnected localPort=${clientSession.clientId.toHex().take(8)} remotePort=${remotePort}")
                failPending(ServerBusyException())
            }
        }
    }

    /**
     * Runs for the client's lifetime and feeds every incoming block to the collector, which gets
     * this client so it can reach waitHandles.
     */
    private val incomingPump = globalLaunch {
        val sender = deferredSender.await()
        trace("incoming start localPort=${sender.port} remotePort=${remotePort}")
        sender.incoming.collect(RpcClientIncomingCollector(this@RpcClient, this, sender))
    }

    suspend fun send(payload: BinaryData) {
        val sender = deferredSender.await()
        trace("send start localPort=${sender.port} remotePort=${remotePort}")
        sender.publish(
            ClientBlock(
                port = remotePort,
                recipients = remoteList,
                payload = payload
            )
        )
        trace("send ok localPort=${sender.port} remotePort=${remotePort}")
    }


    /**
     * With serverBusyRetryCount = 3 there are up to four attempts, each on a new serial, with
     * serverBusyRetryDelay between them. An explicit signingKey takes precedence over the
     * session's key; without either, requireNotNull throws when authentication is on.
     */
    suspend fun <C, A : Any, R : Any> exec(command: Command<C, A, R>, args: A): R {
        var retries = 0
        while (true) {
            val result = execOnce(command, args, signers = when {
                !useAuthentication -> emptyList()
                signingKey != null -> listOf(signingKey)
                else -> listOf(
                    requireNotNull(authenticatedSession) {
                        "rpc client authentication requires AuthenticatedClientSession or explicit signingKey"
                    }.authenticationSigningKey
                )
            })
            try {
                return command.deserializeResult(result)
            } catch (e: RemoteException) {
                // Other RemoteException codes, or a busy reply after the retries are used up,
                // reach the caller unchanged.
                if (e.code == "server-busy" && retries < serverBusyRetryCount) {
                    retries++
                    delay(serverBusyRetryDelay)
                    continue
                }
                throw e
            }
        }
    }

    private suspend fun <C, A : Any, R : Any> execOnce(
        command: Command<C, A, R>,
        args: A,
        signers: List<SigningSecretKey>,
    ): Command.Result {
        // serial wraps around to 0 once it reaches the UInt range limit
        val ourSerial = serial.getAndIncrement().let {
            // getAndIncrement returns the value before the increment. Once that value reaches
            // UInt.MAX_VALUE (4294967295), this call uses 0 and the counter is reset to 1, so the
            // next call gets 1. UInt.MAX_VALUE itself is never handed out.
            if(it >= UInt.MAX_VALUE.toLong()) {
                serial.set(1)
                0u
            } else it.toUInt()
        }

        val commandLabel = command.id.toString()

        // The yields around encoding let other coroutines run between the encoding steps.
        yield()
        val packedArgs = BipackEncoder.encode(command.argsSerializer, args).toBinaryData()
        yield()
        val invocation = Command.Invocation(
            command.packedId,
            ourSerial,
            packedArgs
        )
        val payload = RpcWireCodec.encodeInvocation(invocation, signers = signers)

        yield()
        val handle = WaitHandle(
            CompletableDeferred<DecodedRpcMessage<Command.Result>>(),
            requireSignedResponse = useAuthentication || signers.isNotEmpty(),
            commandLabel = commandLabel,
        )
        // The handle is registered before sending, so a reply that arrives right after publish
        // already finds its serial.
        access.withLock {
            waitHandles[ourSerial] = handle
        }

        val startedAtMs = Clock.System.now().toEpochMilliseconds()
        trace("exec start remotePort=${remotePort} serial=$ourSerial cmd=$commandLabel")
        val result = try {
            // The timeout covers both publishing and waiting, so a stalled publish also ends after
            // maxWait.
            withTimeout(maxWait) {
                send(payload)
                handle.result.await()
            }
        } catch (e: Throwable) {
            val tookMs = Clock.System.now().toEpochMilliseconds() - startedAtMs
            trace("exec failed remotePort=${remotePort} serial=$ourSerial cmd=$commandLabel tookMs=$tookMs error=${e.message}")
            access.withLock {
                waitHandles.remove(ourSerial)
            }
            throw e
        }

        access.withLock {
            waitHandles.remove(ourSerial)
        }
        val tookMs = Clock.System.now().toEpochMilliseconds() - startedAtMs
        trace("exec ok remotePort=${remotePort} serial=$ourSerial cmd=$commandLabel tookMs=$tookMs")
        return result.body
    }

    /**
     * The watcher and the pump are stopped first, so that no disconnect handling or incoming reply
     * runs while the client shuts down.
     */
    suspend fun close() {
        trace("close start")
        connectionWatcher.cancelAndJoin()
        incomingPump.cancelAndJoin()
        // The sender is closed now if opening has already finished; an open still in progress is
        // closed once it finishes, so close never waits on it.
        if (deferredSender.isCompleted) {
            runCatching {
                deferredSender.await().close()
            }
        } else {
            globalLaunch { runCatching { deferredSender.await().close() } }
        }
        // Waiting execOnce calls resume with this CancellationException, and their catch branch
        // then removes nothing because the map is already empty.
        access.withLock {
            val closedError = CancellationException("rpc client closed")
            waitHandles.values.forEach { handle ->
                handle.result.cancel(closedError)
            }
            waitHandles.clear()
        }
        trace("close end")
    }

    /**
     * All waiting calls fail with the same error. completeExceptionally has no effect on a
     * deferred that a reply has already completed.
     */
    internal suspend fun failPending(error: Throwable) {
        access.withLock {
            waitHandles.values.forEach { handle ->
                handle.result.completeExceptionally(error)
            }
            waitHandles.clear()
        }
    }

    /**
     * Prefixes each message with the first 8 hex digits of the session id and of the remote id.
     */
    internal fun trace(message: String) {
        ZetrTrace.log(
            "rpc-client",
            "session=${clientSession.clientId.toHex().take(8)} remote=$traceRemote $message"
        )
    }
}
