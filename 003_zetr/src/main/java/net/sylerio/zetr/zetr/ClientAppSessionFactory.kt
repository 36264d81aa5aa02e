/*
 * Opens a live app session from a restored client session.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.RestoredClientSession

interface ClientAppSessionFactory {
    suspend fun open(restoredSession: RestoredClientSession): ClientAppSession
}
