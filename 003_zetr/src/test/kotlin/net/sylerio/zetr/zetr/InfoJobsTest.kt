/*
 * Drives the home screen's menu jobs against the node that StandInNodeFixture runs, and checks the
 * state each job leaves behind. Each node-backed test opens a fixture with use, so it is closed
 * even when an assertion throws, registers a session and hands it to the job function. The update
 * check first writes an update.json into the node's state directory and points an HTTP checker at
 * the node's updates URL. The crash test needs no node: it sends the trace log to a temporary file
 * through a system property and clears that property afterwards.
 */
package net.sylerio.zetr.zetr

import java.nio.file.Files

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.trace.ZetrTrace
import org.junit.jupiter.api.Test

/** The home screen's menu jobs: Info..., Report incident, Check for updates, and the crash prompt. */
class InfoJobsTest {
    @Test
    fun infoPanelReadsStorageTierAndNodeStatistics() = runBlocking {
        StandInNodeFixture().use { fixture ->
            val state = loadInfoPanelState(fixture.register())
            // The assertions expect the registered session to carry the ADMIN tier, so neither the
            // details nor the admin section may report an error.
            assertNull(state.detailsError)
            assertNull(state.adminError)
            assertNotNull(state.storageUsage)
            assertEquals(RightsTier.ADMIN, state.access?.tier)
            // assertNotNull returns its non-null argument, so the snapshot can be read in the same
            // expression; at least one vault must be counted.
            assertTrue(assertNotNull(state.adminBusSnapshot).vaultStats.vaultIds >= 1)
        }
    }

    @Test
    fun incidentReportUploadsTheLogAndKeepsItsId() = runBlocking {
        StandInNodeFixture().use { fixture ->
            val session = fixture.register()
            // Starting empty means any non-empty value afterwards was written by the upload.
            val incidentId = mutableStateOf("")
            val dialogShown = mutableStateOf(true)
            uploadIncidentDiagnostics(
                session.appSession as MessengerClientAppSession,
                session,
                mutableStateOf(false),
                mutableStateOf("it froze"),
                incidentId,
                dialogShown,
                SnackbarHostState(),
            )
            assertTrue(incidentId.value.isNotEmpty())
            // The dialog starts shown and must still be shown, so the job keeps it open after a
            // successful upload instead of closing it.
            assertTrue(dialogShown.value)
        }
    }

    @Test
    fun updateCheckFindsTheNewerVersionTheSourceAnnounces() = runBlocking {
        StandInNodeFixture().use { fixture ->
            Files.writeString(fixture.node.stateDir.resolve("update.json"), """{"version": "9.1.0", "notes": "Faster sync"}""")
            val checker = HttpAppUpdateChecker(fixture.client.httpClient, "http://127.0.0.1:${fixture.node.httpPort}/updates/latest")
            // The call returns a function that is then run with the runBlocking scope, and the
            // assertion expects updateInfo to be set by the time it returns.
            groupsHomeCheckForUpdates(checker)(this)
            assertEquals("9.1.0", checker.updateInfo.value?.version)
        }
    }

    @Test
    fun crashMarkedByTheHandlerIsReportedOnce() {
        val dir = Files.createTempDirectory("zetr-crash")
        // Set before the handler is installed, so the crash marker is written under the temporary
        // directory.
        System.setProperty("zetr.trace.log.file", dir.resolve("ux-trace.log").toString())
        try {
            ZetrTrace.installCrashHandler()
            // The thread dies with an uncaught exception, and join waits until the handler has run
            // before the marker is checked.
            Thread { error("boom") }.apply { start(); join() }
            assertTrue(ZetrTrace.consumeCrashMarker())
            // A second read returns false, so the marker is cleared once it has been consumed and
            // a crash is reported only once.
            assertFalse(ZetrTrace.consumeCrashMarker())
        } finally {
            // Clearing the property stops later tests from logging into a deleted directory.
            System.clearProperty("zetr.trace.log.file")
            dir.toFile().deleteRecursively()
        }
    }
}
