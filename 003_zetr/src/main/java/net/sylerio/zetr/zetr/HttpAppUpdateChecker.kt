package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.sylerio.zetr.trace.ZetrTrace

/** The version of this build; kept equal to the version in 003_zetr/pom.xml. */
internal const val ZETR_APP_VERSION = "1.0.0"

/**
 * Asks the update source, a URL that answers with the latest release as JSON
 * (`{"version": "1.1.0", "downloadUrl": "...", "notes": "..."}`), and keeps it in [updateInfo]
 * only when it is newer than [currentVersion]; otherwise [updateInfo] is null. A failed check
 * throws and leaves [updateInfo] as it was.
 */
internal class HttpAppUpdateChecker(
    private val httpClient: HttpClient,
    private val sourceUrl: String,
    private val currentVersion: String = ZETR_APP_VERSION,
) : AppUpdateChecker {
    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    private val _isDownloading = MutableStateFlow(false)

    override val updateInfo: StateFlow<AppVersionInfo?> = _updateInfo.asStateFlow()

    /** True while the update source is being read. */
    override val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    override suspend fun checkNow() {
        _isDownloading.value = true
        try {
            val response = httpClient.get(sourceUrl)
            check(response.status.isSuccess()) { "update source answered ${response.status.value}" }
            val latest = parseAppVersionInfo(response.bodyAsText())
            ZetrTrace.log("update", "latest=${latest.version} current=$currentVersion")
            _updateInfo.value = latest.takeIf { compareVersions(it.version, currentVersion) > 0 }
        } finally {
            _isDownloading.value = false
        }
    }
}

/** The update source named by `-Dzetr.updateSource` or `ZETR_UPDATE_SOURCE`; none when neither is set. */
internal fun appUpdateCheckerFromSettings(httpClient: HttpClient): AppUpdateChecker? =
    (System.getProperty("zetr.updateSource")?.takeIf { it.isNotBlank() }
        ?: System.getenv("ZETR_UPDATE_SOURCE")?.takeIf { it.isNotBlank() })
        ?.let { HttpAppUpdateChecker(httpClient, it.trim()) }

private fun parseAppVersionInfo(text: String): AppVersionInfo {
    val fields = Json.parseToJsonElement(text).jsonObject
    fun field(name: String): String? = fields[name]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    return AppVersionInfo(
        version = requireNotNull(field("version")) { "update source gave no version" },
        downloadUrl = field("downloadUrl"),
        notes = field("notes"),
    )
}

/** Compares dotted versions part by part, numerically where both parts are numbers ("1.10" > "1.9"). */
internal fun compareVersions(a: String, b: String): Int {
    val left = a.trim().removePrefix("v").split('.')
    val right = b.trim().removePrefix("v").split('.')
    for (i in 0 until maxOf(left.size, right.size)) {
        val l = left.getOrElse(i) { "0" }
        val r = right.getOrElse(i) { "0" }
        val ln = l.toLongOrNull()
        val rn = r.toLongOrNull()
        val order = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
        if (order != 0) return order
    }
    return 0
}
