/*
 * Holds the fixed pieces of UI for the groups home screen as composable lambdas stored in one
 * object: a styled snackbar, dialog titles and texts, button and menu labels, icons, list spacers,
 * a progress row and a preview. Each field is built once when the object is first used, so every
 * caller gets the same lambda instance rather than a new one per composition. Each lambda's
 * receiver type matches the slot it fills: RowScope for button content, LazyItemScope for lazy
 * list items, AnimatedVisibilityScope for animated content, and no receiver for plain slots such
 * as dialog titles, icons and text-field labels. None of the fields keep state; the preview at the
 * end builds its own demo data and calls GroupsHomeLayout directly.
 */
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
 * Only constant content lives here; anything that depends on screen state has to be passed in by
 * the caller, because these lambdas take no parameters beyond their receiver, except the
 * snackbar's SnackbarData.
 */
object ComposableSingletonsGroupsHomeScreen {
    /**
     * Receives the SnackbarData for the current message from the snackbar host and only restyles
     * it. The 560 dp cap keeps the bar from stretching across wide screens, the action stays on
     * the message line, and surfaceVariant at 0.9 alpha lets a little of the content behind show
     * through.
     */
    internal val homeSnackbar: @Composable (SnackbarData) -> Unit = { data ->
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
     * RowScope receiver because Material 3 button content lambdas run inside a Row; a receiverless
     * lambda would not fit those slots.
     */
    internal val reportIncidentLabel: @Composable RowScope.() -> Unit = {
        Text("Report incident")
    }
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }
    internal val crashDetectedTitle: @Composable () -> Unit = {
        Text("Crash detected")
    }
    /**
     * The wording makes a promise to the user about what an incident report contains, so it has to
     * change together with whatever builds that report.
     */
    internal val crashDetectedText: @Composable () -> Unit = {
        Text("The app did not close normally last time. Report an incident to help investigate? Message text is not included.")
    }
    internal val incidentReportCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    /**
     * Several slots show the same "Cancel" text, but each has its own field, so changing the
     * wording for one dialog leaves the others as they are.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * Drawn at 16 dp instead of the usual 24 dp icon size. The content description is the only
     * text screen readers get for this button.
     */
    internal val copyIncidentIdIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy incident ID",
            modifier = Modifier.size(16.dp),
        )
    }
    internal val incidentNotesLabel: @Composable () -> Unit = {
        Text("Notes (optional)")
    }
    internal val incidentNotesPlaceholder: @Composable () -> Unit = {
        Text("Describe what happened…")
    }
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("Reload")
    }
    internal val infoCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val redeemInviteTitle: @Composable () -> Unit = {
        Text("Redeem invite code")
    }
    internal val inviteUrlOrCodeLabel: @Composable () -> Unit = {
        Text("Invite URL or code")
    }
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text("Reset")
    }
    internal val createInviteCloseLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val createInviteTitle: @Composable () -> Unit = {
        Text("Create invite code")
    }
    internal val inviteNickLabel: @Composable () -> Unit = {
        Text("Your name in invite")
    }
    internal val expiresInLabel: @Composable () -> Unit = {
        Text("Expires in")
    }
    internal val accessTierLabel: @Composable () -> Unit = {
        Text("Access tier")
    }
    internal val singleUseLabel: @Composable () -> Unit = {
        Text("Single use")
    }
    internal val multiUseLabel: @Composable () -> Unit = {
        Text("Multi use")
    }
    internal val inviteUrlLabel: @Composable () -> Unit = {
        Text("Invite URL")
    }
    /**
     * LazyItemScope receiver so it can be passed straight as the content of a LazyColumn item;
     * this one adds a 2 dp gap between entries.
     */
    internal val listItemGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(2.dp))
    }
    /**
     * Gives a 10 dp gap at the top of the list, five times the gap between items.
     */
    internal val listTopGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
    }
    internal val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "Menu")
    }
    /**
     * The trailing ellipsis marks a menu entry that opens a dialog rather than acting at once.
     */
    internal val infoMenuLabel: @Composable () -> Unit = {
        Text("Info...")
    }
    internal val createInviteMenuLabel: @Composable () -> Unit = {
        Text("Create invite code")
    }
    internal val redeemInviteMenuLabel: @Composable () -> Unit = {
        Text("Redeem invite code")
    }
    internal val checkForUpdatesMenuLabel: @Composable () -> Unit = {
        Text("Check for updates")
    }
    internal val logoutMenuLabel: @Composable () -> Unit = {
        Text("Logout")
    }
    internal val reportIncidentMenuLabel: @Composable () -> Unit = {
        Text("Report incident")
    }
    internal val searchGroupsPlaceholder: @Composable () -> Unit = {
        Text("Search groups")
    }
    internal val createGroupIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Create group",
        )
    }
    internal val groupMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Group menu",
        )
    }
    internal val deleteGroupMenuLabel: @Composable () -> Unit = {
        Text("Delete group")
    }
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    internal val deleteGroupCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val deleteGroupTitle: @Composable () -> Unit = {
        Text("Delete group")
    }
    internal val deleteGroupText: @Composable () -> Unit = {
        Text("Remove this group from your list? This cannot be undone.")
    }
    /**
     * Uses the auto-mirrored arrow so it points the other way in right-to-left layouts.
     */
    internal val backToGroupsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to groups",
        )
    }
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    internal val fileTooLargeTitle: @Composable () -> Unit = {
        Text("File too large")
    }
    /**
     * The limit is formatted from MAX_ATTACHMENT_BYTES each time the text is composed, so changing
     * that constant also changes the message and it stays in step with the size check that uses
     * the same constant.
     */
    internal val fileTooLargeText: @Composable () -> Unit = {
        Text("Attachments must be ${formatFileSize(MAX_ATTACHMENT_BYTES)} or smaller.")
    }
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
    internal val editMessageMenuLabel: @Composable () -> Unit = {
        Text("Edit...")
    }
    internal val deleteMessageMenuLabel: @Composable () -> Unit = {
        Text("Delete")
    }
    /**
     * Shrunk to 16 dp and tinted with the primary colour instead of the default content colour.
     */
    internal val cancelEditIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cancel edit",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    internal val attachFileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach file",
        )
    }
    /**
     * Sized at 20 dp, while its close icon below uses 18 dp; the attach icons keep the default
     * size.
     */
    internal val fullComposeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = "Full compose",
            modifier = Modifier.size(20.dp),
        )
    }
    internal val closeFullComposeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
        )
    }
    /**
     * Same vector and description as attachFileIcon but kept as its own field for the full compose
     * view, so either can be changed on its own.
     */
    internal val fullComposeAttachFileIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach file",
        )
    }
    internal val attachmentCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Send")
    }
    /**
     * Sets bodyMedium explicitly, overriding the style the text-field label slot would otherwise
     * apply.
     */
    internal val captionLabel: @Composable () -> Unit = {
        Text(
            "Caption (optional)",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    internal val updateCheckCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val checkForUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text("Check for updates")
    }
    internal val groupNameLabel: @Composable () -> Unit = {
        Text("Group name")
    }
    internal val groupNamePlaceholder: @Composable () -> Unit = {
        Text("Optional")
    }
    internal val inviteCodeLabel: @Composable () -> Unit = {
        Text("Invite code")
    }
    internal val inviteCodePlaceholder: @Composable () -> Unit = {
        Text("Paste invite code or URL")
    }
    internal val addInviteCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add invite code",
        )
    }
    internal val closeInviteInputIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close invite input",
        )
    }
    /**
     * AnimatedVisibilityScope receiver so it can be passed as AnimatedVisibility content, letting
     * the row enter and leave with that animation while a group is being created.
     */
    internal val creatingGroupRow: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An indeterminate spinner kept at 18 dp with a 2 dp stroke so it fits the height of
            // one bodyMedium text line.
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
    /**
     * Reuses the back-arrow vector, so only the content description tells screen readers that this
     * button applies the selected contacts.
     */
    internal val applyContactsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Apply selected contacts",
        )
    }
    internal val closeContactPickerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close contact picker",
        )
    }
    internal val searchContactsLabel: @Composable () -> Unit = {
        Text("Search contacts")
    }
    internal val searchContactsPlaceholder: @Composable () -> Unit = {
        Text("Name or nick")
    }
    /**
     * Shown as a lazy list item when the contact search has no results; onSurfaceVariant keeps it
     * quieter than real entries.
     */
    internal val noMatchingContactsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No matching contacts.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * Builds demo session, groups and contacts and feeds them to GroupsHomeLayout with both
     * connection-state arguments set to CONNECTED, a fixed user name and a placeholder bus URL, so
     * the layout can be rendered without a live connection.
     */
    internal val groupsHomePreview: @Composable () -> Unit = {
        val session = previewSession()
        val groups = demoGroups()
        val contacts = demoContacts()
        val onDismiss = remember { { } }
        val onSend = remember {
            // The stdlib suspend function wraps an empty block as a suspending lambda, giving a
            // send callback that returns at once; remember keeps this instance across
            // recompositions.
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
