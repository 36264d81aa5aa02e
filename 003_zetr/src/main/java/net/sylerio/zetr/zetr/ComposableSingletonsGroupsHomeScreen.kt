package net.sylerio.zetr.zetr

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.sylerio.zetr.bus.protocol.ConnectionState

/**
 * Each value is built once, when the object is first used, so callers pass the same lambda
 * instance on every recomposition and the parameter always compares equal. None of them captures
 * state, which is what lets one instance be shared.
 */
object ComposableSingletonsGroupsHomeScreen {
    /**
     * The width cap keeps the snackbar from stretching across wide screens. actionOnNewLine =
     * false keeps the action beside the message, and the 0.9 alpha lets the content behind show
     * through slightly.
     */
    internal val `lambda-1`: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier.widthIn(max = 560.dp),
            actionOnNewLine = false,
            shape = RoundedCornerShape(18.dp),
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f),
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons. The other RowScope text
     * lambdas in this object share that shape.
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Report incident")
    }
    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }
    internal val `lambda-4`: @Composable () -> Unit = {
        Text("Crash detected")
    }
    /**
     * This text tells the user that message text is not included. If the report payload starts
     * carrying message text, this wording has to change with it.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        Text("The app did not close normally last time. Report an incident to help investigate? Message text is not included.")
    }
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * At 16dp the icon stays small enough to sit inline next to the incident ID.
     */
    internal val `lambda-8`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy incident ID",
            modifier = Modifier.size(16.dp),
        )
    }
    internal val `lambda-9`: @Composable () -> Unit = {
        Text("Notes (optional)")
    }
    internal val `lambda-10`: @Composable () -> Unit = {
        Text("Describe what happened…")
    }
    internal val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Reload")
    }
    internal val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda-13`: @Composable () -> Unit = {
        Text("Redeem invite code")
    }
    internal val `lambda-14`: @Composable () -> Unit = {
        Text("Invite URL or code")
    }
    internal val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }
    internal val `lambda-16`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val `lambda-17`: @Composable () -> Unit = {
        Text("Create invite code")
    }
    internal val `lambda-18`: @Composable () -> Unit = {
        Text("Your name in invite")
    }
    internal val `lambda-19`: @Composable () -> Unit = {
        Text("Expires in")
    }
    internal val `lambda-20`: @Composable () -> Unit = {
        Text("Access tier")
    }
    internal val `lambda-21`: @Composable () -> Unit = {
        Text("Single use")
    }
    internal val `lambda-22`: @Composable () -> Unit = {
        Text("Multi use")
    }
    internal val `lambda-23`: @Composable () -> Unit = {
        Text("Invite URL")
    }
    /**
     * The LazyItemScope receiver lets this spacer be used as a list item. This 2dp gap and the
     * 10dp gap below are separate instances, so each can be tuned on its own.
     */
    internal val `lambda-24`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(2.dp))
    }
    internal val `lambda-25`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
    }
    internal val `lambda-26`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "Menu")
    }
    internal val `lambda-27`: @Composable () -> Unit = {
        Text("Info...")
    }
    internal val `lambda-28`: @Composable () -> Unit = {
        Text("Create invite code")
    }
    internal val `lambda-29`: @Composable () -> Unit = {
        Text("Redeem invite code")
    }
    internal val `lambda-30`: @Composable () -> Unit = {
        Text("Check for updates")
    }
    internal val `lambda-31`: @Composable () -> Unit = {
        Text("Logout")
    }
    internal val `lambda-32`: @Composable () -> Unit = {
        Text("Report incident")
    }
    internal val `lambda-33`: @Composable () -> Unit = {
        Text("Search groups")
    }
    internal val `lambda-34`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Create group",
        )
    }
    internal val `lambda-35`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Group menu",
        )
    }
    internal val `lambda-36`: @Composable () -> Unit = {
        Text("Delete group")
    }
    internal val `lambda-37`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    internal val `lambda-38`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda-39`: @Composable () -> Unit = {
        Text("Delete group")
    }
    internal val `lambda-40`: @Composable () -> Unit = {
        Text("Remove this group from your list? This cannot be undone.")
    }
    internal val `lambda-41`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to groups",
        )
    }
    internal val `lambda-42`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val `lambda-43`: @Composable () -> Unit = {
        Text("File too large")
    }
    /**
     * 10485760 bytes is 10 × 1024 × 1024. The limit is written out as a literal here, so the text
     * shows a different number from the enforced limit unless both are changed together.
     */
    internal val `lambda-44`: @Composable () -> Unit = {
        Text("Attachments must be ${formatFileSize(10485760L)} or smaller.")
    }
    internal val `lambda-45`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val `lambda-46`: @Composable () -> Unit = {
        Text("Edit...")
    }
    internal val `lambda-47`: @Composable () -> Unit = {
        Text("Delete")
    }
    internal val `lambda-48`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cancel edit",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    internal val `lambda-49`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach file",
        )
    }
    /**
     * The 20dp size keeps this icon smaller than the default-sized attach icon beside it.
     */
    internal val `lambda-50`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = "Full compose",
            modifier = Modifier.size(20.dp),
        )
    }
    internal val `lambda-51`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
        )
    }
    internal val `lambda-52`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach file",
        )
    }
    internal val `lambda-53`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda-54`: @Composable RowScope.() -> Unit = {
        Text("Send")
    }
    internal val `lambda-55`: @Composable () -> Unit = {
        Text(
            "Caption (optional)",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    internal val `lambda-56`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val `lambda-57`: @Composable RowScope.() -> Unit = {
        Text("Check for updates")
    }
    internal val `lambda-58`: @Composable () -> Unit = {
        Text("Group name")
    }
    internal val `lambda-59`: @Composable () -> Unit = {
        Text("Optional")
    }
    internal val `lambda-60`: @Composable () -> Unit = {
        Text("Invite code")
    }
    internal val `lambda-61`: @Composable () -> Unit = {
        Text("Paste invite code or URL")
    }
    internal val `lambda-62`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add invite code",
        )
    }
    internal val `lambda-63`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close invite input",
        )
    }
    /**
     * The AnimatedVisibilityScope receiver means this row is only composed while the enclosing
     * AnimatedVisibility is visible. The bottom padding separates it from whatever follows.
     */
    internal val `lambda-64`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 18dp spinner with a 2dp stroke stays roughly the height of the bodyMedium text
            // next to it.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Text(
                text = "Creating group...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    internal val `lambda-65`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Apply selected contacts",
        )
    }
    internal val `lambda-66`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close contact picker",
        )
    }
    internal val `lambda-67`: @Composable () -> Unit = {
        Text("Search contacts")
    }
    internal val `lambda-68`: @Composable () -> Unit = {
        Text("Name or nick")
    }
    /**
     * The LazyItemScope receiver lets this line be emitted as a list item in place of the results
     * when nothing matches.
     */
    internal val `lambda-69`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No matching contacts.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * Preview wiring with demo data and both connection states CONNECTED. In remember { { } } the
     * outer braces are remember's block and the inner pair is the no-op callback it keeps, so the
     * same callback instance survives recomposition.
     */
    internal val `lambda-70`: @Composable () -> Unit = {
        val session = previewSession()
        val groups = demoGroups()
        val contacts = demoContacts()
        val onDismiss = remember { { } }
        val onSend = remember {
            // The stdlib suspend function turns this empty block into a suspending lambda, so it
            // fits a suspend parameter without a coroutine; calling it returns at once and sends
            // nothing.
            suspend { }
        }
        GroupsHomeLayout(
            session,
            groups,
            contacts,
            "previewuser",
            ConnectionState.CONNECTED,
            ConnectionState.CONNECTED,
            "wss://bus.example/c2n",
            onDismiss,
            onSend,
        )
    }
}
