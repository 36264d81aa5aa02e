package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the cached composable lambdas used by the app UI, so that each
 * of them is allocated only once.
 */
internal object ComposableSingletonsApp {

    /**
     * The RowScope receiver lets these labels sit directly inside row-based content. They add no
     * layout of their own.
     */
    val reportLabel: @Composable RowScope.() -> Unit = { Text(text = "Report") }

    val doneLabel: @Composable RowScope.() -> Unit = { Text(text = "Done") }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    /**
     * This holds the same text as reportIncidentLabel but is a separate instance, so changing one
     * leaves the other unchanged.
     */
    val reportIncidentText: @Composable () -> Unit = { Text(text = "Report incident") }

    /**
     * Only this label uses titleLarge, so the single character is drawn larger than the plain
     * labels.
     */
    val menuGlyph: @Composable () -> Unit = { Text(text = "\u22ee", style = MaterialTheme.typography.titleLarge) }

    val logoutLabel: @Composable () -> Unit = { Text(text = "Logout") }

    val reportIncidentLabel: @Composable () -> Unit = { Text(text = "Report incident") }
}
