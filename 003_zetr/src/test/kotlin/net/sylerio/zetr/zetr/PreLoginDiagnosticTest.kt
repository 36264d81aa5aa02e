/*
 * Checks that the diagnostic upload offered before sign-in hands an incident id, rather than the
 * failure text, to its callback.
 */
package net.sylerio.zetr.zetr

import kotlin.test.Test
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

import net.sylerio.zetr.trace.ZetrTrace

class PreLoginDiagnosticTest {
    @Test
    fun uploadBeforeSignInGivesBackTheIncidentId(): Unit = runBlocking {
        StandInNodeFixture().use { fixture ->
            ZetrTrace.log("test", "a line for the diagnostic log")
            var shown: String? = null
            // as the top bar's Diagnostics dialog calls it: signed out, over an anonymous session
            fixture.repository.uploadPreLoginDiagnostic(fixture.profile, fixture.repository.state.value) { shown = it }
            val incidentId = checkNotNull(shown)
            // Ruling out both the failure text and a blank string leaves an incident id.
            assertNotEquals("Upload failed.", incidentId)
            assertTrue(incidentId.isNotBlank())
        }
    }
}
