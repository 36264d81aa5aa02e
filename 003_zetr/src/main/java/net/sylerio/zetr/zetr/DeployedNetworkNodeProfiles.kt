package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Paths

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

/** System property naming the node profile file. */
internal const val NODE_PROFILES_PROPERTY = "zetr.nodeProfiles"

/** Environment variable naming the node profile file, read when the property is not set. */
internal const val NODE_PROFILES_ENV = "ZETR_NODE_PROFILES"

/**
 * The nodes the app may use, read on every access from the profile file that
 * -Dzetr.nodeProfiles or ZETR_NODE_PROFILES names (a JSON list of [ClientConnectionProfile]).
 * Without a setting, or with a file that cannot be read, the list is empty.
 */
internal val DEPLOYED_NETWORK_NODE_PROFILES: List<DeployedNetworkNodeProfile>
    get() {
        val path = System.getProperty(NODE_PROFILES_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(NODE_PROFILES_ENV)?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        val profiles = runCatching {
            Json.decodeFromString(ListSerializer(ClientConnectionProfile.serializer()), Files.readString(Paths.get(path)))
        }.onFailure {
            ZetrTrace.log("node-discovery", "cannot read node profiles from $path: ${it.message}")
        }.getOrNull() ?: return emptyList()
        return profiles.map { profile ->
            DeployedNetworkNodeProfile(
                name = nodeNameOf(profile.endpointAddress),
                endpointLabel = profile.endpointAddress,
                connectionProfile = profile,
            )
        }
    }

/** The host and port of an endpoint address, e.g. "127.0.0.1:47101" for "ws://127.0.0.1:47101/c2n". */
private fun nodeNameOf(endpointAddress: String): String =
    endpointAddress.substringAfter("://").substringBefore('/')
