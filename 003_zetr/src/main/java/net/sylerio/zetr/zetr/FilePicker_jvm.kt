package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberFilePicker(onFilePicked: (picked: PickedFile?) -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    // Read through the state at call time, so a new onFilePicked takes effect without recreating
    // the returned function.
    val callback = rememberUpdatedState(onFilePicked)

    return remember(scope, callback) {
        {
            // Every picker blocks until its dialog closes, so picking runs off the UI thread.
            scope.launch(Dispatchers.IO) {
                val file = pickFileNative()
                // The callback runs on the main dispatcher and gets null when nothing was picked.
                withContext(Dispatchers.Main) {
                    callback.value(file)
                }
            }
        }
    }
}

/**
 * Tries `zenity` (GTK) for file selection. Returns null if not available, and a null file when
 * its dialog was cancelled. Blocks until the dialog is closed.
 */
private fun tryZenity(): Result<PickedFile?>? =
    try {
        val proc = ProcessBuilder("zenity", "--file-selection", "--title=Select file")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Stdout is read to the end before waitFor, so a full pipe cannot stall the process; an
        // empty path means the dialog was cancelled.
        val path = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor()
        if (path.isEmpty()) return Result.success(null)
        val file = File(path)
        if (!file.exists() || !file.isFile) return null
        val bytes = file.readBytes()
        Result.success(PickedFile(
            name = file.name,
            mimeType = guessMimeType(file.name),
            size = bytes.size.toLong(),
            data = bytes,
        ))
    } catch (_: Throwable) {
        // Any error, including a missing zenity binary, yields null so the next picker is tried.
        null
    }

/**
 * Tries `kdialog` (KDE Qt) for file selection. Returns null if not available, and a null file when
 * its dialog was cancelled.
 */
private fun tryKdialog(): Result<PickedFile?>? =
    try {
        val proc = ProcessBuilder(
            "kdialog", "--getopenfilename",
            System.getProperty("user.home", "/"),
            "*",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val path = proc.inputStream.bufferedReader().readText().trim()
        proc.waitFor()
        if (path.isEmpty()) return Result.success(null)
        val file = File(path)
        if (!file.exists() || !file.isFile) return null
        val bytes = file.readBytes()
        Result.success(PickedFile(
            name = file.name,
            mimeType = guessMimeType(file.name),
            size = bytes.size.toLong(),
            data = bytes,
        ))
    } catch (_: Throwable) {
        null
    }

/**
 * Fallback: AWT `FileDialog`.
 */
@Suppress("DEPRECATION")
private fun pickFileAwtDialog(): PickedFile? {
    val dialog = FileDialog(null as Frame?, "Select file", FileDialog.LOAD)
    dialog.isMultipleMode = false
    dialog.isVisible = true   // blocks until the dialog is closed
    val dir = dialog.directory
    val fileName = dialog.file
    dialog.dispose()
    if (dir == null || fileName == null) return null
    return try {
        val file = File(dir, fileName)
        val bytes = file.readBytes()
        PickedFile(
            name = file.name,
            mimeType = guessMimeType(file.name),
            size = bytes.size.toLong(),
            data = bytes,
        )
    } catch (_: Throwable) {
        null
    }
}

/**
 * Tries native file-picker dialogs in order:
 *   Linux  → zenity (GTK) → kdialog (KDE) → AWT FileDialog
 *   other systems → AWT FileDialog
 * Only an unavailable picker passes on to the next; a cancelled dialog ends picking.
 */
private fun pickFileNative(): PickedFile? {
    // A missing property gives an empty string, which takes the non-Linux branch.
    val os = System.getProperty("os.name", "").lowercase()
    return if (os.contains("linux")) {
        (tryZenity() ?: tryKdialog() ?: Result.success(pickFileAwtDialog())).getOrNull()
    } else {
        pickFileAwtDialog()
    }
}
