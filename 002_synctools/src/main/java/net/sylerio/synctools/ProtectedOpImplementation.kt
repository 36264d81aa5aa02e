/*
 * Declares the interface with no members that the JVM factory function returns as an anonymous
 * object.
 */
package net.sylerio.synctools

interface ProtectedOpImplementation {
}
