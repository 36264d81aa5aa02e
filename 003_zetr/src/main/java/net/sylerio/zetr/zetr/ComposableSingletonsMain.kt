package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/**
 * Holds the cached composable lambdas used by the desktop entry point, so
 * that each of them is allocated only once.
 */
internal object ComposableSingletonsMain {

    // Window content: forwards window focus changes to the desktop notifications
    internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
        DisposableEffect(window) {
            // Keep this exact instance, because removal only matches the listener object that was
            // added.
            val focusListener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent) {
                    JvmDesktopNotifications.onWindowFocusChanged(true)
                }

                override fun windowLostFocus(e: WindowEvent) {
                    JvmDesktopNotifications.onWindowFocusChanged(false)
                }
            }
            // The effect is keyed on window. If the window changes, the old listener is removed
            // before a new one is attached, so focus is reported once per change.
            window.addWindowFocusListener(focusListener)
            onDispose {
                window.removeWindowFocusListener(focusListener)
            }
        }
        App(
            rememberJvmClientAuthPlatformServices(),
            true,
        )
    }

    /**
     * Closing this window ends the whole application, not just the window.
     */
    val applicationContent: @Composable ApplicationScope.() -> Unit = {
        Window(
            onCloseRequest = ::exitApplication,
            title = "zetr",
            content = windowContent,
        )
    }
}
