package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Window

/**
 * The app's one window, "zetr", whose content follows window focus for notifications and shows
 * the app on the live desktop wiring.
 */
@Composable
fun ZetrApplicationWindow(
    onCloseRequest: () -> Unit,
) {
    Window(
        onCloseRequest = onCloseRequest,
        title = "zetr",
        content = ComposableSingletonsMain.windowContent,
    )
}
