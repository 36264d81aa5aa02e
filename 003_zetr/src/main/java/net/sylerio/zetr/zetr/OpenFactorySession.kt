/*
 * Logs a trace line, then lets the factory open a session from restored state.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.RestoredClientSession

suspend fun openFactorySession(
    source: AuthSource,
    attempt: Int,
    factory: ClientAppSessionFactory,
    restored: RestoredClientSession,
): ClientAppSession {
    // Attempt is zero-based, so attempt 0 is logged as 1/4.
    traceAuth("open-auth factory-open start source=$source attempt=${attempt + 1}/4")
    return factory.open(restored)
}
