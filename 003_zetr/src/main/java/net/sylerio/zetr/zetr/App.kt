/*
 * Decides what the app shows from two sources: an entry state that runAppEntry moves from crypto
 * setup to waiting for the network to ready, and the authentication state that the repository
 * publishes as a flow. Until the entry state is Ready, a waiting card shows its status; once it is
 * Ready, the authentication flow screen takes over. The repository and the gateway given to that
 * screen are the same remembered instances. A top bar with a login/register toggle and a menu
 * appears only while the user is not authenticated. The menu shows connection status, a logout
 * item and a diagnostics dialog that uploads a report through the repository and shows the
 * returned ID.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import selnero.ContactInvite
import selnero.parseInviteUrl

/**
 * The theme defaults to dark, and without an invite URL no invite is parsed and the app opens in
 * login mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(
    platformServices: ClientAuthPlatformServices = rememberDefaultClientAuthPlatformServices(),
    darkTheme: Boolean = true,
    inviteUrl: String? = null,
) {
    // Parse the invite URL once; its server code is passed to the authentication screen.
    val invite: ContactInvite? = remember(inviteUrl) { inviteUrl?.let(::parseInviteUrl) }
    // The same remembered gateway goes to both the repository and the authentication screen, so
    // both work against one in-memory vault.
    val gateway = rememberInMemoryVaultGateway()
    // Keyed on the gateway and the platform services, so a new repository, with its own state
    // flow, is built only when one of them changes identity.
    val repository = remember(gateway, platformServices) {
        AuthenticationRepository(
            demoGateway = gateway,
            platformServices = platformServices,
        )
    }
    // Each value the repository's state flow emits triggers a recomposition, and that value
    // selects the top bar and the logout availability below.
    val state by repository.state.collectAsState()
    // Starts in register mode when an invite parsed successfully. The remember has no key, so a
    // later change of inviteUrl leaves the mode the user picked.
    var authMode by remember { mutableStateOf(if (invite != null) AuthMode.REGISTER else AuthMode.LOGIN) }
    val connectionProbe = platformServices.connectionProbe
    // Keyed on the probe, so a new probe puts the screen back to InitializingCrypto before the
    // effect below runs again.
    var entryState by remember(connectionProbe) { mutableStateOf<AppEntryState>(AppEntryState.InitializingCrypto) }

    // Runs once per probe and is cancelled and relaunched when the probe changes. It receives the
    // entry state current at launch, and each onStateChanged call writes into entryState, which
    // recomposes the screen.
    LaunchedEffect(platformServices.connectionProbe) {
        runAppEntry(
            connectionProbe = platformServices.connectionProbe,
            currentState = entryState,
            onStateChanged = { entryState = it },
        )
    }

    ZetrTheme(darkTheme = darkTheme) {
        // These flags live inside the theme content and survive recompositions. The diagnostic
        // result stays null until an upload finishes, and the dialog uses it to tell the idle
        // phase from the done phase.
        var appMenuExpanded by remember { mutableStateOf(false) }
        var showPreLoginDiagnosticDialog by remember { mutableStateOf(false) }
        var preLoginDiagnosticInFlight by remember { mutableStateOf(false) }
        var preLoginDiagnosticResult by remember { mutableStateOf<String?>(null) }
        // Used both to enable the Logout item and to guard its click, so a logout is launched only
        // from the Authenticated state.
        val canLogout = state is AuthState.Authenticated
        val coroutineScope = rememberCoroutineScope()
        // Segments need both conditions. Before Ready there is nothing to log into, and after
        // authentication the top bar is removed altogether.
        val showAuthSegments = entryState is AppEntryState.Ready && state !is AuthState.Authenticated
        val segmentedColors = SegmentedButtonDefaults.colors(
            activeContainerColor = MaterialTheme.colorScheme.primary,
            activeContentColor = MaterialTheme.colorScheme.onPrimary,
            activeBorderColor = MaterialTheme.colorScheme.primary,
            inactiveContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.18f),
            inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            inactiveBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
        )

        if (showPreLoginDiagnosticDialog) {
            // Read when the dialog is composed. Outside Ready the profile is null, and it is
            // passed as null, so a report can still be sent before any connection exists.
            val readyState = entryState as? AppEntryState.Ready
            val profileForUpload = readyState?.connectionProfile

            // The dialog has three phases: idle shows Upload and Cancel, in flight shows no
            // buttons and ignores dismissal, and done shows Close and Cancel.
            AlertDialog(
                onDismissRequest = {
                    if (!preLoginDiagnosticInFlight) showPreLoginDiagnosticDialog = false
                },
                confirmButton = {
                    if (preLoginDiagnosticResult == null && !preLoginDiagnosticInFlight) {
                        // Setting the in-flight flag before launching hides this button at once,
                        // so a second tap cannot start a second upload.
                        TextButton(
                            onClick = {
                                preLoginDiagnosticInFlight = true
                                coroutineScope.launch {
                                    // Gets the profile and the auth state captured at this
                                    // composition. The onDone callback stores the returned ID and
                                    // clears the in-flight flag, which moves the dialog to its
                                    // done phase.
                                    repository.uploadPreLoginDiagnostic(
                                        profile = profileForUpload,
                                        state = state,
                                        onDone = {
                                            preLoginDiagnosticResult = it
                                            preLoginDiagnosticInFlight = false
                                        }
                                    )
                                }
                            },
                        ) { Text("Upload") }
                    } else if (preLoginDiagnosticResult != null) {
                        TextButton(onClick = { showPreLoginDiagnosticDialog = false }) { Text("Close") }
                    }
                },
                dismissButton = {
                    if (!preLoginDiagnosticInFlight) {
                        TextButton(onClick = { showPreLoginDiagnosticDialog = false }) { Text("Cancel") }
                    }
                },
                title = { Text("Diagnostics") },
                text = {
                    when {
                        // In-flight is checked first, so the message says Uploading until onDone
                        // clears the flag, even if a result is already set.
                        preLoginDiagnosticInFlight -> Text("Uploading…")
                        preLoginDiagnosticResult != null -> Text("Uploaded. ID: ${preLoginDiagnosticResult}")
                        else -> Text("Report an incident with the local diagnostic log? Message text is not included.")
                    }
                },
            )
        }

        // The topBar slot emits nothing once authenticated, so the authenticated screen gets no
        // app bar and no menu.
        Scaffold(
            topBar = {
                when (state) {
                    is AuthState.Authenticated -> Unit

                    else -> TopAppBar(
                        title = {
                            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // For example, on a 360dp-wide bar the segment row is capped at
                                // 220dp with 4dp end padding and uses labelMedium, while at 400dp
                                // it gets 256dp, 8dp and labelLarge.
                                val compactTopBar = maxWidth < 380.dp
                                if (showAuthSegments) {
                                    // Two segments with index 0 and 1 of count 2 give the left and
                                    // right rounded ends. Each only sets authMode, which the Ready
                                    // branch passes to the authentication screen.
                                    SingleChoiceSegmentedButtonRow(
                                        modifier = Modifier
                                            .widthIn(max = if (compactTopBar) 220.dp else 256.dp)
                                            .padding(end = if (compactTopBar) 4.dp else 8.dp),
                                    ) {
                                        SegmentedButton(
                                            shape = SegmentedButtonDefaults.itemShape(
                                                index = 0,
                                                count = 2,
                                            ),
                                            onClick = { authMode = AuthMode.LOGIN },
                                            selected = authMode == AuthMode.LOGIN,
                                            modifier = Modifier.testTag("segment_login"),
                                            colors = segmentedColors,
                                            label = {
                                                Text(
                                                    "Login",
                                                    style = if (compactTopBar) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                                                )
                                            },
                                        )
                                        SegmentedButton(
                                            shape = SegmentedButtonDefaults.itemShape(
                                                index = 1,
                                                count = 2,
                                            ),
                                            onClick = { authMode = AuthMode.REGISTER },
                                            selected = authMode == AuthMode.REGISTER,
                                            modifier = Modifier.testTag("segment_register"),
                                            colors = segmentedColors,
                                            label = {
                                                Text(
                                                    "Register",
                                                    style = if (compactTopBar) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                                                )
                                            },
                                        )
                                    }
                                } else {
                                    // Reached only while the entry state is not Ready, because an
                                    // authenticated state removes the bar and a Ready,
                                    // unauthenticated state shows the segments.
                                    Text("Zetr")
                                }
                            }
                        },
                        actions = {
                            Box {
                                // The overflow icon is a text glyph, and tapping it only opens the
                                // menu below.
                                IconButton(onClick = { appMenuExpanded = true }) {
                                    Text("⋮")
                                }
                                DropdownMenu(
                                    expanded = appMenuExpanded,
                                    onDismissRequest = { appMenuExpanded = false },
                                ) {
                                    // A disabled item used as a status line. The when lists all
                                    // three entry states, each with its own text.
                                    DropdownMenuItem(
                                        text = {
                                            when (val current = entryState) {
                                                is AppEntryState.Ready -> Text("Connected to ${current.nodeName}")
                                                is AppEntryState.Waiting -> Text("Not connected")
                                                AppEntryState.InitializingCrypto -> Text("Initializing secure runtime")
                                            }
                                        },
                                        onClick = {},
                                        enabled = false,
                                    )
                                    HorizontalDivider()
                                    // Always shown, but it stays disabled until the state is
                                    // Authenticated. While authenticated the top bar, and with it
                                    // this menu, is not composed.
                                    DropdownMenuItem(
                                        text = { Text("Logout") },
                                        onClick = {
                                            appMenuExpanded = false
                                            if (canLogout) {
                                                // Runs in the composition's coroutine scope and asks
                                                // the repository to forget the local session as
                                                // well, not only to leave the current one.
                                                coroutineScope.launch { repository.logout(forgetLocalSession = true) }
                                            }
                                        },
                                        enabled = canLogout,
                                    )
                                    HorizontalDivider()
                                    // Clearing the previous result before opening makes every new
                                    // dialog start in the idle phase with an Upload button,
                                    // instead of showing an old ID.
                                    DropdownMenuItem(
                                        text = { Text("Diagnostics") },
                                        onClick = {
                                            appMenuExpanded = false
                                            preLoginDiagnosticResult = null
                                            showPreLoginDiagnosticDialog = true
                                        },
                                    )
                                }
                            }
                        },
                    )
                }
            }
        ) { innerPadding ->
            Surface(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The entry state alone chooses the body. The authentication screen, and through
                // it the auth state, is reached only in Ready.
                when (val current = entryState) {
                    // No node is known yet, so the waiting card shows a fixed status with no node
                    // line and no error.
                    AppEntryState.InitializingCrypto -> {
                        WaitingForNetworkScreen(
                            nodeName = null,
                            status = "Initializing secure runtime.",
                            failureMessage = null,
                            modifier = Modifier.padding(innerPadding),
                        )
                    }

                    is AppEntryState.Waiting -> {
                        WaitingForNetworkScreen(
                            nodeName = current.nodeName,
                            status = current.status,
                            failureMessage = current.failureMessage,
                            modifier = Modifier.padding(innerPadding),
                        )
                    }

                    is AppEntryState.Ready -> {
                        // Receives the shared gateway and repository, the profile from the Ready
                        // state, the mode chosen in the top bar and the server code of a parsed
                        // invite, or null when there is none.
                        AuthenticationFlowScreen(
                            gateway = gateway,
                            connectionProfile = current.connectionProfile,
                            authMode = authMode,
                            platformServices = platformServices,
                            authController = repository,
                            inviteServerCode = invite?.serverCode,
                            modifier = Modifier.padding(innerPadding),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a centered card over a three-stop vertical gradient with a spinner, a fixed heading, the
 * status and optional node and failure lines. Test tags mark the screen and the status text.
 */
@Composable
private fun WaitingForNetworkScreen(
    nodeName: String?,
    status: String,
    failureMessage: String?,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.35f),
                    ),
                ),
            )
            .testTag("waiting_screen"),
        contentAlignment = Alignment.Center,
    ) {
        // For example, a 390dp screen is compact and gets 16dp side margins, 28dp corners, 20/24dp
        // inner padding and 14dp spacing, while a 480dp screen gets 24dp, 32dp, 28/32dp and 18dp.
        val compact = maxWidth < 420.dp
        // Modifier order matters here. The first padding is an outer margin, the clip then rounds
        // the translucent background, and the last padding spaces the content inside the card.
        Column(
            modifier = Modifier
                .widthIn(max = if (compact) 520.dp else 580.dp)
                .padding(horizontal = if (compact) 16.dp else 24.dp)
                .clip(RoundedCornerShape(if (compact) 28.dp else 32.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.92f))
                .padding(horizontal = if (compact) 20.dp else 28.dp, vertical = if (compact) 24.dp else 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 18.dp),
        ) {
            CircularProgressIndicator()
            Text(
                text = "waiting for the network",
                style = if (compact) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = status,
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                modifier = Modifier.testTag("waiting_message"),
            )
            // The node line is left out when no node is known, as in the crypto-initialization
            // phase.
            if (nodeName != null) {
                Text(
                    text = "Current node: $nodeName",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The failure text is drawn in the error color only when the waiting state carries a
            // message.
            if (failureMessage != null) {
                Text(
                    text = failureMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
