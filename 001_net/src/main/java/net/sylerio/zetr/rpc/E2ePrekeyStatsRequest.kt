/*
 * Serializable singleton request for prekey statistics; it carries no fields.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object E2ePrekeyStatsRequest
