/*
 * Builds a vault gateway bound to one connection profile.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

interface ClientAuthGatewayFactory {
    fun create(connectionProfile: ClientConnectionProfile): ClientAuthVaultGateway
}
