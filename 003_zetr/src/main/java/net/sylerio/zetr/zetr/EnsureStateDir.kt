package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal fun ensureStateDir(stateDir: Path) {
    Files.createDirectories(stateDir)
}

/**
 * The desktop state folder, found as the trace log's is: -Dzetr.desktop.stateDir, then
 * ZETR_DESKTOP_STATE_DIR, then ~/.zetr/desktop.
 */
internal fun desktopStateDir(): Path =
    System.getProperty("zetr.desktop.stateDir")
        ?.takeIf { it.isNotBlank() }
        ?.let { Paths.get(it) }
        ?: System.getenv("ZETR_DESKTOP_STATE_DIR")
            ?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }
        ?: Paths.get(System.getProperty("user.home"), ".zetr", "desktop")
