/*
 * Holds fixed composable lambdas for the login and registration field labels and placeholders,
 * plus a styled snackbar. Each lambda is built once, when the object is first initialized, and the
 * same instance is reused wherever it is referenced, so the UI text and styling stay in one place.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAuthenticationFlowScreen {
    internal val loginLabel: @Composable () -> Unit = {
        Text("Login")
    }

    internal val loginPlaceholder: @Composable () -> Unit = {
        Text("name")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val registerLoginLabel: @Composable () -> Unit = {
        Text("Login")
    }

    internal val registerLoginPlaceholder: @Composable () -> Unit = {
        Text("name")
    }

    internal val registerPasswordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val repeatPasswordLabel: @Composable () -> Unit = {
        Text("Repeat password")
    }

    internal val inviteCodeLabel: @Composable () -> Unit = {
        Text("Invite code")
    }

    /**
     * Width is capped at 560dp, and the container is surfaceVariant at 86% opacity, so whatever
     * lies behind shows faintly through. The action and dismiss colors both use primary.
     */
    internal val authSnackbar: @Composable (SnackbarData) -> Unit = { snackbarData ->
        Snackbar(
            snackbarData = snackbarData,
            modifier = Modifier.widthIn(max = 560.dp),
            shape = RoundedCornerShape(18.dp),
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.86f),
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
            dismissActionContentColor = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Renders the authentication screen in login mode, backed by an in-memory vault gateway.
     */
    private val vaultOnboardingDemo: @Composable () -> Unit = {
        AuthenticationFlowScreen(rememberInMemoryVaultGateway(), null, AuthMode.LOGIN)
    }
}
