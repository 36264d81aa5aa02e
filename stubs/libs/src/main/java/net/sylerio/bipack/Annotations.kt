// Stand-in for the maker's bipack library (annotations): only the members the callers use.
package net.sylerio.bipack

import kotlinx.serialization.SerialInfo

/** An Int/Long/Short field packed as an unsigned varint (no zigzag). Unsigned types always are. */
@SerialInfo
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.TYPE)
annotation class Unsigned

/** A numeric field packed at its full fixed width, big-endian (a UShort takes 2 bytes). */
@SerialInfo
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.TYPE)
annotation class Fixed

/**
 * A class whose packed form starts with its field count and body length, so that fields added
 * later at the end are skipped by older readers and take their defaults in newer ones.
 */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class Extendable
