/*
 * Creates the state directory and any missing parents, and keeps one that already exists.
 */
package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Path

internal fun ensureStateDir(stateDir: Path) {
    Files.createDirectories(stateDir)
}

