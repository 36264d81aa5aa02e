/*
 * Draws one contact row as a rounded, clickable surface with the display name, the nick and a
 * radio button. The row finds its contact by index, gets a key from contactKey, and counts as
 * selected when pendingSelection holds that key. Tapping the row adds or removes the key. Because
 * pendingSelection is a snapshot state list, each change recomposes the row, which updates its
 * tint and its radio button.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import selnero.Contact

class ContactPickerItem(
    private val items: List<Contact>,
    private val pendingSelection: SnapshotStateList<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so indices must come from this same list.
        val contact = items[index]
        val key = contactKey(contact)
        // Reading the snapshot list during composition subscribes this row to its changes, so
        // edits made elsewhere also recompose it.
        val selected = pendingSelection.contains(key)
        val containerColor = if (selected) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.88f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f)
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .clickable {
                    // Toggle this contact in the pending selection
                    if (selected) pendingSelection.remove(key) else pendingSelection.add(key)
                },
            color = containerColor,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = contact.displayName,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = contact.nick,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // With a null onClick the radio button handles no input of its own: taps go to the
                // surface's clickable, and the button only shows the state.
                RadioButton(
                    selected = selected,
                    onClick = null,
                )
            }
        }
    }
}
