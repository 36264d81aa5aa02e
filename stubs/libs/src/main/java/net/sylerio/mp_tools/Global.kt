// Stand-in for the maker's mp_tools library (global coroutines): only the members the callers use.
package net.sylerio.mp_tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** A process-wide scope: one failing job does not cancel the others. */
private val globalScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = globalScope.launch(block = block)

fun <T> globalDefer(block: suspend CoroutineScope.() -> T): Deferred<T> = globalScope.async(block = block)
