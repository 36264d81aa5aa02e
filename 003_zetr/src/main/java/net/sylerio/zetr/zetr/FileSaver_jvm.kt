package net.sylerio.zetr.zetr

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Asks where to save a file, with the same dialogs as the picker (zenity, kdialog, then AWT), and
 * writes [data] there. Blocks until the dialog closes; returns the file written, or null when
 * nothing was chosen or the write failed.
 */
internal fun saveFileNative(suggestedName: String, data: ByteArray): File? {
    val os = System.getProperty("os.name", "").lowercase()
    val target = if (os.contains("linux")) {
        saveTargetZenity(suggestedName) ?: saveTargetKdialog(suggestedName) ?: saveTargetAwtDialog(suggestedName)
    } else {
        saveTargetAwtDialog(suggestedName)
    } ?: return null
    return runCatching { target.writeBytes(data) }
        .onFailure { traceHomeUi("attachment-save failed error=${it.message}") }
        .map { target }
        .getOrNull()
}

/** The path chosen in a zenity save dialog, or null when zenity is missing or cancelled. */
private fun saveTargetZenity(suggestedName: String): File? =
    try {
        val proc = ProcessBuilder(
            "zenity", "--file-selection", "--save", "--confirm-overwrite",
            "--title=Save file", "--filename=$suggestedName",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val path = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor()
        path.takeIf { it.isNotEmpty() }?.let(::File)
    } catch (_: Throwable) {
        null
    }

/** The path chosen in a kdialog save dialog, or null when kdialog is missing or cancelled. */
private fun saveTargetKdialog(suggestedName: String): File? =
    try {
        val proc = ProcessBuilder(
            "kdialog", "--getsavefilename",
            File(System.getProperty("user.home", "/"), suggestedName).path,
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val path = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor()
        path.takeIf { it.isNotEmpty() }?.let(::File)
    } catch (_: Throwable) {
        null
    }

/** Fallback: AWT `FileDialog` in save mode. */
private fun saveTargetAwtDialog(suggestedName: String): File? {
    val dialog = FileDialog(null as Frame?, "Save file", FileDialog.SAVE)
    dialog.file = suggestedName
    dialog.isVisible = true   // blocks until the dialog is closed
    val dir = dialog.directory
    val fileName = dialog.file
    dialog.dispose()
    if (dir == null || fileName == null) return null
    return File(dir, fileName)
}
