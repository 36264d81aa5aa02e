/*
 * Installs the crash handler before the Compose application starts, then opens the main window,
 * whose close request exits the application.
 */
@file:JvmName("MainKt")

package net.sylerio.zetr.zetr

import androidx.compose.ui.window.application

import net.sylerio.zetr.trace.ZetrTrace

fun main(args: Array<String>) {
    ZetrTrace.installCrashHandler()
    application {
        ZetrApplicationWindow(
            onCloseRequest = ::exitApplication,
        )
    }
}
