/*
 * Declares a serializable sealed root type, so its subclasses can be encoded polymorphically.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
sealed class ZePackage
