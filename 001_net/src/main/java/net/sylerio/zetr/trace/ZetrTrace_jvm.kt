/*
 * Backs the trace facade on the JVM. Each trace line is printed, kept in a bounded in-memory deque
 * and appended to a log file, and the crash marker lives beside that file. The crash handler is
 * chained in front of any existing default handler.
 */
package net.sylerio.zetr.trace

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentLinkedDeque

private const val maxLogLines = 1_000

private val traceLock = Any()

// Most recent trace lines kept in memory, oldest first.
private val ringBuffer = ConcurrentLinkedDeque<String>()

internal fun appendPlatformTraceLine(line: String) {
    println(line)
    // Evicts from the front, so when 1,000 lines are held the oldest is dropped before the new
    // line is added.
    while (ringBuffer.size >= maxLogLines) {
        ringBuffer.pollFirst()
    }
    ringBuffer.addLast(line)

    // The lock keeps appends from concurrent callers in this process from overlapping in the file.
    synchronized(traceLock) {
        val file = traceLogFile()
        Files.createDirectories(file.parent)
        Files.writeString(
            file,
            line + System.lineSeparator(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.APPEND,
        )
    }
}

internal fun getPlatformLog(): String =
    ringBuffer.joinToString("\n")

internal fun setPlatformCrashMarker() {
    val marker = crashMarkerFile()
    Files.createDirectories(marker.parent)
    Files.writeString(
        marker,
        "crash",
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING,
    )
}

internal fun consumePlatformCrashMarker(): Boolean {
    val marker = crashMarkerFile()
    // Returns true whenever the marker existed, even if deleting it fails.
    if (!Files.exists(marker)) return false
    runCatching { Files.delete(marker) }
    return true
}

internal fun installPlatformCrashHandler() {
    // Keeps the previous handler so the crash is forwarded to it after logging; runCatching lets
    // it still run if logging or the marker write throws.
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching {
            ZetrTrace.log("crash", "uncaught on ${thread.name}: $throwable")
            ZetrTrace.markCrash()
        }
        handler?.uncaughtException(thread, throwable)
    }
}

internal fun getPlatformName(): String = "jvm"

/**
 * Blank property or environment values count as unset and fall through to ux-trace.log in the
 * desktop state folder.
 */
private fun traceLogFile(): Path =
    System.getProperty("zetr.trace.log.file")
        ?.takeIf { it.isNotBlank() }
        ?.let { Paths.get(it) }
        ?: System.getenv("ZETR_TRACE_LOG_FILE")
            ?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }
        ?: defaultDesktopStateDir().resolve("ux-trace.log")

/**
 * Places crash.marker next to the trace log, so overriding the log path moves the marker too.
 */
private fun crashMarkerFile(): Path =
    traceLogFile().resolveSibling("crash.marker")

/** The desktop state folder: -Dzetr.desktop.stateDir, then ZETR_DESKTOP_STATE_DIR, then ~/.zetr/desktop. */
fun defaultDesktopStateDir(): Path =
    System.getProperty("zetr.desktop.stateDir")
        ?.takeIf { it.isNotBlank() }
        ?.let { Paths.get(it) }
        ?: System.getenv("ZETR_DESKTOP_STATE_DIR")
            ?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".zetr", "desktop")
