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

/**
 * Each lambda captures nothing, so one stored instance serves every call.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsVaultOnboardingDemo {
    internal val `lambda$-1476436519`: @Composable () -> Unit = {
        Text("Login")
    }

    internal val `lambda$-100158566`: @Composable () -> Unit = {
        Text("name")
    }

    internal val `lambda$-2128547198`: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * A second label set; it adds repeat-password and invite-code fields.
     */
    internal val `lambda$-1273821840`: @Composable () -> Unit = {
        Text("Login")
    }

    internal val `lambda$805820273`: @Composable () -> Unit = {
        Text("name")
    }

    internal val `lambda$-1296846759`: @Composable () -> Unit = {
        Text("Password")
    }

    internal val `lambda$-1839150216`: @Composable () -> Unit = {
        Text("Repeat password")
    }

    internal val `lambda$1913513623`: @Composable () -> Unit = {
        Text("Invite code")
    }

    /**
     * Width is capped at 560dp; 0.86 alpha lets content behind show through.
     */
    internal val `lambda$1341386097`: @Composable (SnackbarData) -> Unit = { snackbarData ->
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

    private val `lambda$-389574767`: @Composable () -> Unit = {
        AuthenticationFlowScreen(rememberInMemoryVaultGateway(), null, AuthMode.LOGIN)
    }
}
