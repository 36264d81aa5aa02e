package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import selnero.Contact

internal suspend fun showHomeSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}

/** A stable key of a contact in lists and selections: its principal id in hex. */
internal fun contactKey(contact: Contact): String = contact.principalId.toHex()

/** A size for people: bytes, KiB or MiB with one decimal. */
internal fun formatFileSize(bytes: Long): String =
    when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format("%.1f KiB", bytes / 1024.0)
        else -> String.format("%.1f MiB", bytes / (1024.0 * 1024.0))
    }

/** The MIME type of a picked or dropped file, from its name; unknown types are octet streams. */
internal fun guessMimeType(fileName: String): String =
    java.net.URLConnection.guessContentTypeFromName(fileName)
        ?: when (fileName.substringAfterLast('.', "").lowercase()) {
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            "md" -> "text/markdown"
            "json" -> "application/json"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
