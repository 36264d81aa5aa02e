package net.sylerio.zetr.zetr

import net.sylerio.zetr.trace.ZetrTrace

internal fun traceAuth(message: String) {
    ZetrTrace.log("auth", message)
}

internal fun traceHomeUi(message: String) {
    ZetrTrace.log("home-ui", message)
}
