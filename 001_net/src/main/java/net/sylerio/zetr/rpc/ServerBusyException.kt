package net.sylerio.zetr.rpc

/**
 * Fails a waiting RPC call when the connection drops before its reply came in.
 */
class ServerBusyException : Exception("server busy")
