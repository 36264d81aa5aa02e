/*
 * Shows a tray balloon for messages that arrive while the window is unfocused. Focus changes are
 * pushed in through onWindowFocusChanged, and the tray icon is created on first use.
 */
package net.sylerio.zetr.zetr

import java.awt.Color
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

import selnero.GroupMessage

object JvmDesktopNotifications {
    /**
     * Volatile, so a focus change written on one thread is seen by readers on another; it starts
     * true, so no balloon appears before the first focus event.
     */
    @Volatile private var windowFocused: Boolean = true

    @JvmStatic
    fun onWindowFocusChanged(hasFocus: Boolean) {
        windowFocused = hasFocus
    }

    fun onMessageArrived(message: GroupMessage) {
        if (!windowFocused) {
            val text = message.body.text.take(120)
            showNotification("zetr", text)
        }
    }

    fun showNotification(title: String, body: String) {
        trayIcon?.displayMessage(title, body, TrayIcon.MessageType.INFO)
    }

    /**
     * Lazy, so the icon is added to the tray only when the first notification is shown; a null
     * result turns every later call into a no-op.
     */
    private val trayIcon by lazy { initTrayIcon() }

    private fun initTrayIcon(): TrayIcon? {
        if (!SystemTray.isSupported()) return null
        return runCatching {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            g.color = Color(0x5C, 0x6B, 0xC0)
            g.fillOval(0, 0, 16, 16)
            g.dispose()
            val trayIcon = TrayIcon(image, "zetr")
            trayIcon.isImageAutoSize = true
            SystemTray.getSystemTray().add(trayIcon)
            trayIcon
        }.getOrNull()
    }
}
