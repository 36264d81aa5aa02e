package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the cached composable lambdas used by the app UI, so that each
 * of them is allocated only once.
 */
internal object ComposableSingletonsAppKt {

    /**
     * The RowScope receiver lets these labels sit directly inside row-based content. They add no
     * layout of their own.
     */
    val `lambda$-1251563155`: @Composable RowScope.() -> Unit = { Text(text = "Report") }

    val `lambda$1094606870`: @Composable RowScope.() -> Unit = { Text(text = "Done") }

    val `lambda$1120153711`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    /**
     * This holds the same text as lambda$2141004469 but is a separate instance, so changing one
     * leaves the other unchanged.
     */
    val `lambda$357086233`: @Composable () -> Unit = { Text(text = "Report incident") }

    /**
     * Only this label uses titleLarge, so the single character is drawn larger than the plain
     * labels.
     */
    val `lambda$-1873139692`: @Composable () -> Unit = { Text(text = "\u22ee", style = MaterialTheme.typography.titleLarge) }

    val `lambda$-745752076`: @Composable () -> Unit = { Text(text = "Logout") }

    val `lambda$2141004469`: @Composable () -> Unit = { Text(text = "Report incident") }
}
