/*
 * Each call to the factory builds a separate anonymous implementation, holding its own private
 * reentrant lock.
 */
package net.sylerio.synctools

import java.util.concurrent.locks.ReentrantLock

fun ProtectedOp(): ProtectedOpImplementation = object: ProtectedOpImplementation {
    private val access = ReentrantLock()
}
