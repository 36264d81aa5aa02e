// Stand-in for the node, which is not in this repository: an example of 001_net's end-to-end protected session, run against it.
package net.sylerio.zetr.node

import java.nio.file.Files
import java.nio.file.Paths
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.E2eEnvelopeCodec
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.E2eClient
import net.sylerio.zetr.rpc.E2ePrekeyRotationConfig
import net.sylerio.zetr.rpc.E2eProtectedSessionRuntimeConfig
import net.sylerio.zetr.rpc.E2eVaultStoreConfig
import net.sylerio.zetr.rpc.RpcClientConfig
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.openProtectedSessionWithVaultBackedPrekeys

/**
 * The prekeys live for a few seconds and are renewed halfway, and a session key is used for three
 * seconds at most: so a rotation of both happens while the example runs.
 */
val exampleRuntime = E2eProtectedSessionRuntimeConfig(
    rotateOnOpen = true,
    failOnInitialRotationError = true,
    rotationConfig = E2ePrekeyRotationConfig(checkIntervalMs = 500, keyTtlMs = 4_000, rotateBeforeExpiryMs = 2_000),
    initialVaultRestoreTimeout = 10.seconds,
    sessionCacheTtlSec = 3,
)

/** One principal: a plain session for its RPC calls and a protected one for its blocks. */
class ExamplePeer(
    val name: String,
    val key: SigningSecretKey,
    val rpcSession: ClientSession,
    val e2e: E2eClient,
    val vault: VaultClient,
    val protectedSession: ClientSession,
) {
    val principal: PrincipalId = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

    suspend fun close() {
        protectedSession.close()
        e2e.close()
        vault.close()
        rpcSession.close()
    }
}

suspend fun connectExampleSession(
    scope: CoroutineScope,
    driver: C2nTcpConnectionDriver,
    profile: ClientConnectionProfile,
    key: SigningSecretKey,
    endpointId: String,
): C2nClientSession = C2nClientSession.connect(
    scope,
    driver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress)),
    key,
    profile.expectedNodeSigningKey,
    BinaryData.fromUtf8(endpointId),
)

/**
 * Connects a new principal and opens its protected session over prekeys kept in the vault. The
 * vault keeps them under an alias, and the node lets only invited principals take one.
 */
suspend fun openExamplePeer(
    scope: CoroutineScope,
    driver: C2nTcpConnectionDriver,
    profile: ClientConnectionProfile,
    name: String,
    inviteCode: String,
): ExamplePeer {
    val key = SigningSecretKey.new()
    val rpcSession = connectExampleSession(scope, driver, profile, key, "$name/rpc")
    val admin = AdminClient(rpcSession, profile.nodePrincipalId, signingKey = key)
    admin.redeemInvite(inviteCode)
    admin.close()
    val e2e = E2eClient(rpcSession, BinaryData.EMPTY, BinaryData.fromUtf8("node-e2e"), 0u, RpcClientConfig())
    val vault = VaultClient(rpcSession, expectedSignerId = profile.nodePrincipalId)
    val protectedSession = connectExampleSession(scope, driver, profile, key, "$name/e2e")
        .openProtectedSessionWithVaultBackedPrekeys(
            e2eClient = e2e,
            vaultClient = vault,
            storeConfig = E2eVaultStoreConfig(
                login = name,
                realm = "zetr-example",
                passphrase = "example passphrase of $name",
                vaultId = BinaryData.random(32),
                ownerSigningKey = key,
            ),
            runtime = exampleRuntime,
        )
    return ExamplePeer(name, key, rpcSession, e2e, vault, protectedSession)
}

/** A block as its recipient read it, and as the node relayed it to another session of the recipient. */
class ExampleDelivery(val plainText: String, val relayed: ClientBlock)

/** Sends text from one peer to another and returns what each side saw. */
suspend fun sendExampleText(
    from: ExamplePeer,
    to: ExamplePeer,
    text: String,
    relayedCopies: Channel<DeliveredClientBlock>,
): ExampleDelivery {
    from.protectedSession.publish(
        ClientBlock(fromPort = 410u, port = 411u, recipients = listOf(to.principal), payload = BinaryData.fromUtf8(text))
    )
    val read = withTimeout(30.seconds) { to.protectedSession.incoming.first { it.block.from == from.principal } }
    to.protectedSession.commit(read.blockId)
    val relayed = withTimeout(30.seconds) { relayedCopies.receive() }
    return ExampleDelivery(read.block.payload.unsafeByteArray.decodeToString(), relayed.block)
}

/**
 * Alice and Bob open protected sessions; Alice sends Bob three blocks, the last after the prekeys
 * and the session key have rotated. A third session of Bob's shows what the node relays.
 */
suspend fun runProtectedSessionExample(
    profile: ClientConnectionProfile,
    inviteCode: String,
    report: (String) -> Unit,
): List<ExampleDelivery> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val driver = C2nTcpConnectionDriver()
    try {
        val alice = openExamplePeer(scope, driver, profile, "alice", inviteCode)
        val bob = openExamplePeer(scope, driver, profile, "bob", inviteCode)
        val observer = connectExampleSession(scope, driver, profile, bob.key, "bob/observer")
        val relayedCopies = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
        scope.launch {
            observer.incoming.collect {
                observer.commit(it.blockId)
                relayedCopies.send(it)
            }
        }
        val deliveries = mutableListOf<ExampleDelivery>()
        suspend fun send(text: String) {
            val delivery = sendExampleText(alice, bob, text, relayedCopies)
            val envelope = E2eEnvelopeCodec.decodeEnvelope(delivery.relayed.payload)
            report(
                "bob read \"${delivery.plainText}\"; the node relayed ${delivery.relayed.payload.size} sealed bytes " +
                    "(prekey ${envelope?.recipientPrekeyId?.toHex()?.take(8) ?: "none: session key reused"})"
            )
            deliveries += delivery
        }
        send("hello bob")
        send("same session key")
        val firstPrekey = E2eEnvelopeCodec.decodeEnvelope(deliveries[0].relayed.payload)?.recipientPrekeyId
        // Bob's rotation loop publishes a new prekey; Alice's session key meanwhile grows too old.
        withTimeout(30.seconds) {
            while (alice.e2e.getPrekeyBundles(bob.principal, includeExpired = false).firstOrNull()?.signedPrekeyId == firstPrekey) {
                delay(250)
            }
        }
        delay((exampleRuntime.sessionCacheTtlSec + 1) * 1000)
        send("after the rotation")
        observer.close()
        bob.close()
        alice.close()
        return deliveries
    } finally {
        driver.close()
        scope.cancel()
    }
}

/** Arguments: the node's profiles.json and an invite code the node accepts (its bootstrap code). */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: PROFILES_JSON INVITE_CODE")
        kotlin.system.exitProcess(2)
    }
    val profiles = Json.decodeFromString(ListSerializer(ClientConnectionProfile.serializer()), Files.readString(Paths.get(args[0])))
    val profile = profiles.first { it.transportProfileId == StandInNode.TCP_PROFILE_ID }
    runBlocking {
        initCrypto()
        runProtectedSessionExample(profile, args[1]) { println(it) }
    }
}
