/*
 * Adds a drag-and-drop target that accepts only file-list drags and passes the first dropped file,
 * read fully into memory, to onFileDrop as a PickedFile. The start filter rejects other drag
 * kinds. onDrop reads the drag data again, turns the first URI into a File and guesses the MIME
 * type from its name.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import java.io.File
import java.net.URI

@Suppress("EXPERIMENTAL_IS_NOT_ENABLED")
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.dropFilesTarget(
    onFileDrop: (PickedFile) -> Unit,
): Modifier = this.dragAndDropTarget(
    shouldStartDragAndDrop = { event ->
        runCatching {
            // If reading the drag data throws, the drag is declined rather than crashing.
            event.dragData() is DragData.FilesList
        }.getOrDefault(false)
    },
    target = object : DragAndDropTarget {
        override fun onDrop(event: DragAndDropEvent): Boolean {
            val filesList = runCatching { event.dragData() as? DragData.FilesList }
                .getOrNull()
                ?: return false
            val files = runCatching { filesList.readFiles() }.getOrNull()
                ?: return false

            // Only the first file is used, and an empty list refuses the drop.
            val fileUri = files.firstOrNull() ?: return false
            // readFiles() gives a URI string for the dropped file
            return runCatching {
                val file = File(URI(fileUri))
                val bytes = file
                    .readBytes()
                val name = file.name
                // The MIME type is guessed from the file name.
                val mime = guessMimeType(file.name)
                onFileDrop(PickedFile(name, mime, bytes.size.toLong(), bytes))
            }.isSuccess
        }
    }
)
