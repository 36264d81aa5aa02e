/*
 * Routes tracing and crash-marker calls to platform functions, wrapping each in runCatching so
 * failures become defaults or Results instead of exceptions.
 */
package net.sylerio.zetr.trace

import kotlin.time.Clock

object ZetrTrace {
    /**
     * Formats the line as category, then the current instant, then the message, e.g. "[net] <now>:
     * connected"; a failed write is silently dropped.
     */
    fun log(category: String, message: String) {
        val line = "[$category] ${Clock.System.now()}: $message"
        runCatching { appendPlatformTraceLine(line) }
    }

    val log: String
        get() = runCatching { getPlatformLog() }.getOrDefault("")

    fun markCrash(): Result<Unit> = runCatching { setPlatformCrashMarker() }

    fun consumeCrashMarker(): Boolean =
        runCatching { consumePlatformCrashMarker() }.getOrDefault(false)

    fun installCrashHandler(): Result<Unit> = runCatching {
        installPlatformCrashHandler()
    }

    fun platformName(): String =
        runCatching { getPlatformName() }.getOrDefault("unknown")
}

