/*
 * Drives the sign-in and registration screen from an AuthenticationRepository's state flow. On
 * entry, and again when the controller or profile changes, the remembered session is restored;
 * Authenticated state hands off to GroupsHomeScreen, and any other state shows AuthenticationForms
 * over a snackbar. AuthenticationForms keeps the field values in remembered state and checks them
 * locally before launching the repository's recovery or registration on the composition's
 * coroutine scope. Registration first asks checkRegistrationLogin and only registers when it
 * reports no failure. Failures reach the snackbar both from the repository's SignedOut state and
 * from the local checks.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.sylerio.zetr.rpc.ClientConnectionProfile

/**
 * Sign-in and registration against the vault of [connectionProfile]'s node (or [gateway] when no
 * gateway factory is configured). The remembered session is restored on entry; once signed in the
 * home screen takes over.
 */
@Composable
internal fun AuthenticationFlowScreen(
    gateway: ClientAuthVaultGateway,
    connectionProfile: ClientConnectionProfile?,
    authMode: AuthMode,
    platformServices: ClientAuthPlatformServices = rememberDefaultClientAuthPlatformServices(),
    authController: AuthenticationRepository = remember(gateway, platformServices) {
        // Remembered per gateway and platform services, so recomposition reuses one repository and
        // its state.
        AuthenticationRepository(demoGateway = gateway, platformServices = platformServices)
    },
    inviteServerCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // Each new state recomposes the screen, switching between the forms and the home screen.
    val state by authController.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on controller and profile, so a new profile triggers another restore attempt.
    LaunchedEffect(authController, connectionProfile) {
        authController.restoreRememberedSession(connectionProfile)
    }
    // Every failure the controller reports is also shown in the snackbar.
    LaunchedEffect(state) {
        // Only a SignedOut state that carries a failure shows a message; Busy and Authenticated
        // states show none.
        val failure = (state as? AuthState.SignedOut)?.failure ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(failure.message)
    }

    // The home screen shows the sync notice's message in place of the status when there is one.
    when (val current = state) {
        is AuthState.Authenticated -> GroupsHomeScreen(
            session = current.session,
            status = current.syncNotice?.message ?: current.status,
            updateChecker = platformServices.updateChecker,
            onLogout = { logoutSession(authController) },
            modifier = modifier,
        )

        else -> Box(modifier = modifier.fillMaxSize()) {
            // The forms fill the box, and the snackbar host sits over them at the bottom centre.
            AuthenticationForms(
                state = current,
                authController = authController,
                connectionProfile = connectionProfile,
                authMode = authMode,
                inviteServerCode = inviteServerCode,
                snackbarHostState = snackbarHostState,
            )
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                snackbar = ComposableSingletonsAuthenticationFlowScreen.authSnackbar,
            )
        }
    }
}

/**
 * Holds the typed values across recompositions only while this composable stays in composition.
 */
@Composable
private fun AuthenticationForms(
    state: AuthState,
    authController: AuthenticationRepository,
    connectionProfile: ClientConnectionProfile?,
    authMode: AuthMode,
    inviteServerCode: String?,
    snackbarHostState: SnackbarHostState,
) {
    val coroutineScope = rememberCoroutineScope()
    val login = remember { mutableStateOf("") }
    val passphrase = remember { mutableStateOf("") }
    val repeatPassphrase = remember { mutableStateOf("") }
    // Starts from the invite code passed in, and is reset when that code changes.
    val inviteCode = remember(inviteServerCode) { mutableStateOf(inviteServerCode.orEmpty()) }
    val loginFocusRequester = remember { FocusRequester() }
    // While busy, the fields and the button are disabled and submit does nothing.
    val busy = state is AuthState.Busy

    // Moves focus to the login field on entry and whenever the mode switches.
    LaunchedEffect(authMode) {
        requestLoginFocus(loginFocusRequester)
    }

    // showSnackbar suspends, so each message is launched on the screen's scope.
    fun showFailure(message: String) {
        coroutineScope.launch { snackbarHostState.showSnackbar(message) }
    }

    // Checks run in order: busy, then a blank login or empty password, then the mode's own rules;
    // a password made only of spaces passes the empty check.
    fun submit() {
        if (busy) return
        if (login.value.isBlank() || passphrase.value.isEmpty()) {
            showFailure("Enter your login and password.")
            return
        }
        when (authMode) {
            // Sign-in goes straight to vault recovery with the current field state.
            AuthMode.LOGIN -> coroutineScope.launch {
                recoverAccountFromVault(authController, connectionProfile, login, passphrase)
            }

            AuthMode.REGISTER -> {
                // A password mismatch is reported before a missing invite code, and neither check
                // reaches the network.
                if (passphrase.value != repeatPassphrase.value) {
                    showFailure("The passwords do not match.")
                    return
                }
                if (inviteCode.value.isBlank()) {
                    showFailure("Invite code is required.")
                    return
                }
                coroutineScope.launch {
                    // A taken or invalid login is reported before anything is created.
                    val failure = authController.checkRegistrationLogin(login.value, "zetr", connectionProfile)
                    if (failure != null) {
                        snackbarHostState.showSnackbar(failure.message)
                    } else {
                        registerVaultIdentityFromForm(authController, connectionProfile, login, passphrase, inviteCode)
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        // Every state carries a status line, so the text is never empty of a source.
        val statusText = when (state) {
            is AuthState.SignedOut -> state.status
            is AuthState.Busy -> state.status
            is AuthState.Authenticated -> state.status
        }
        // The status turns to the error colour only while a SignedOut failure is present.
        val failed = (state as? AuthState.SignedOut)?.failure != null
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyLarge,
            color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("auth_status"),
        )
        // Caps the form at 420 dp so it stays narrow on wide screens.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Register mode changes the labels and adds the repeat-password and invite fields.
            val register = authMode == AuthMode.REGISTER
            FormField(
                value = login,
                label = if (register) ComposableSingletonsAuthenticationFlowScreen.registerLoginLabel else ComposableSingletonsAuthenticationFlowScreen.loginLabel,
                placeholder = if (register) ComposableSingletonsAuthenticationFlowScreen.registerLoginPlaceholder else ComposableSingletonsAuthenticationFlowScreen.loginPlaceholder,
                enabled = !busy,
                modifier = Modifier.focusRequester(loginFocusRequester).testTag("field_login"),
            )
            FormField(
                value = passphrase,
                label = if (register) ComposableSingletonsAuthenticationFlowScreen.registerPasswordLabel else ComposableSingletonsAuthenticationFlowScreen.passwordLabel,
                enabled = !busy,
                password = true,
                modifier = Modifier.testTag("field_password"),
            )
            if (register) {
                FormField(
                    value = repeatPassphrase,
                    label = ComposableSingletonsAuthenticationFlowScreen.repeatPasswordLabel,
                    enabled = !busy,
                    password = true,
                    modifier = Modifier.testTag("field_repeat_password"),
                )
                FormField(
                    value = inviteCode,
                    label = ComposableSingletonsAuthenticationFlowScreen.inviteCodeLabel,
                    enabled = !busy,
                    modifier = Modifier.testTag("field_invite"),
                )
            }
            // Disabled while busy, matching the guard at the top of submit.
            Button(
                onClick = ::submit,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("auth_submit"),
            ) {
                if (busy) {
                    // A small spinner beside the label while a request runs.
                    CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp).widthIn(max = 18.dp))
                }
                Text(if (register) "Create account" else "Sign in")
            }
        }
    }
}

/**
 * Binds a text field straight to a MutableState, so typing writes the value the form reads on
 * submit.
 */
@Composable
private fun FormField(
    value: MutableState<String>,
    label: @Composable () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    placeholder: (@Composable () -> Unit)? = null,
    password: Boolean = false,
) {
    // Single line, with the text masked when password is true.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = label,
        placeholder = placeholder,
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier.fillMaxWidth(),
    )
}
