// Stand-in for the node, which is not in this repository: the update source the app asks for its latest release.
package net.sylerio.zetr.node

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.nio.file.Files
import java.nio.file.Path

/** The path of the latest release on the node's HTTP side. */
const val UPDATE_SOURCE_PATH = "/updates/latest"

/** The file in the node's state folder that describes the latest release. */
const val UPDATE_SOURCE_FILE = "update.json"

/**
 * Answers with the latest release as the state folder's update.json holds it
 * (`{"version": "1.1.0", "downloadUrl": "...", "notes": "..."}`), read on every request so it can
 * be changed while the node runs; without that file there is no release and the answer is 404.
 */
internal fun Route.updateSource(stateDir: Path) {
    get(UPDATE_SOURCE_PATH) {
        val release = runCatching { Files.readString(stateDir.resolve(UPDATE_SOURCE_FILE)) }.getOrNull()
        if (release == null) {
            call.respondText("no release", status = HttpStatusCode.NotFound)
        } else {
            call.respondText(release, ContentType.Application.Json)
        }
    }
}
