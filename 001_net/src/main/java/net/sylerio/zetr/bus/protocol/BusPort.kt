package net.sylerio.zetr.bus.protocol

/** A bus port number. */
typealias BusPort = UShort

typealias Port = BusPort
