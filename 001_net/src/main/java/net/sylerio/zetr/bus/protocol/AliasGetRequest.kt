/*
 * Serializable request holding a login and a realm, both required non-null strings.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AliasGetRequest(val login: String, val realm: String)
