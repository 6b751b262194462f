/*
 * Shows every starred message across all chats as one list, newest first, and lets the user jump
 * to a message or unstar it in place. A LaunchedEffect keyed on the observed starred-id set
 * reloads the stored ids, looks each one up in the local message table on the IO dispatcher and
 * keeps only messages that still exist and are not deleted. Contact and group names are loaded
 * once per composition and used to label each row with its sender and chat. Tapping the star
 * button writes the change back to StarredMessages, which is the same source the effect observes.
 */
package ro.lorrevel.messenger.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.GroupsRepository
import ro.lorrevel.messenger.data.StarredMessages
import ro.lorrevel.messenger.data.local.FirDatabase
import ro.lorrevel.messenger.data.local.MessageEntity
import ro.lorrevel.messenger.data.local.toDecrypted
import ro.lorrevel.messenger.ui.chat.replyLabel
import ro.lorrevel.messenger.ui.common.linkified

/**
 * Starred messages. A cross-chat list of the starred messages, newest first,
 * each with sender+chat, preview and a jump-to-chat tap. The star can be
 * removed here inline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarredScreen(
    onOpen: (chatId: String, isGroup: Boolean, messageId: String) -> Unit,
    onBack: () -> Unit
) {
    // The context is captured both for repository and database access and for string lookups
    // inside the list items.
    val context = LocalContext.current
    // Re-resolve when the starred set changes.
    val starredIds by StarredMessages.ids.collectAsState()

    // Null means the first load has not finished yet. An empty list means the load finished with
    // nothing to show, and the scaffold body tells these two cases apart.
    var rows by remember { mutableStateOf<List<MessageEntity>?>(null) }
    // The system back gesture calls the same onBack as the top bar's navigation icon.
    BackHandler(onBack = onBack)

    // The effect restarts whenever the collected id set changes. It then reads the full id list
    // through all(context) rather than using the collected value directly.
    LaunchedEffect(starredIds) {
        val ids = StarredMessages.all(context)
        // Database lookups run off the main thread, and the result is assigned back to rows after
        // withContext returns.
        rows = withContext(Dispatchers.IO) {
            val dao = FirDatabase.getInstance(context).messageDao()
            // Skip ids whose message no longer exists locally.
            ids.mapNotNull { dao.getById(it) }
                .filter { !it.isDeleted }
                .sortedByDescending { it.timestampMillis }
        }
    }

    // Built once per composition and mapped from userId to username. Later contact changes are not
    // picked up while this screen stays composed.
    val contactNames = remember { ContactsRepository(context).getAllContacts().associate { it.userId to it.username } }
    // Groups are keyed by groupId, which group messages store in contactUserId.
    val groupNames = remember { GroupsRepository(context).getAllGroups().associateBy { it.groupId } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ComposableSingletons.starredMessagesText() },
                navigationIcon = { IconButton(onClick = onBack) { ComposableSingletons.backIcon() } }
            )
        }
    ) { padding ->
        val list = rows
        // The empty-state text appears only after a finished load. While rows is still null, the
        // else branch draws an empty LazyColumn instead.
        if (list != null && list.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding).padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.starred_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keying by message id keeps each item's composition tied to its message when rows
                // are removed or reordered.
                items(list.orEmpty(), key = { it.id }) { entity ->
                    val group = if (entity.isGroupMessage) groupNames[entity.contactUserId] else null
                    val chatName = if (entity.isGroupMessage) {
                        // Falls back to the generic group label when the group is not found
                        // locally.
                        group?.name ?: context.getString(R.string.group)
                    } else {
                        // An unknown contact shows the first 8 characters of its id, for example
                        // "abcdef1234" becomes "abcdef12".
                        contactNames[entity.contactUserId] ?: entity.contactUserId.take(8)
                    }
                    // Own messages are labelled with the short "you" string. Group messages use
                    // the group's name for the sender, falling back to 8 id characters. In a
                    // one-to-one chat the sender is the chat itself.
                    val sender = when {
                        entity.isMine -> context.getString(R.string.you_short)
                        entity.isGroupMessage -> group?.nameOf(entity.senderId) ?: entity.senderId.take(8)
                        else -> chatName
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                onOpen(entity.contactUserId, entity.isGroupMessage, entity.id)
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Group rows show both parts, for example sender "S" in chat "C" gives
                            // "S · C". Direct chats show only the sender.
                            val header = if (entity.isGroupMessage) "$sender · $chatName" else sender
                            Text(
                                header,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium
                            )
                            // The stored entity is decrypted before replyLabel builds the preview
                            // text.
                            val preview = replyLabel(context, entity.toDecrypted())
                            Text(
                                linkified(
                                    preview,
                                    MaterialTheme.colorScheme.primary,
                                    onRiskyLink = if (entity.isMine) null else {
                                        { _: String -> onOpen(entity.contactUserId, entity.isGroupMessage, entity.id) }
                                    }
                                ),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // A formatter is made for each item on every composition, using short
                            // date and time styles in the default locale.
                            val fmt = DateFormat.getDateTimeInstance(
                                DateFormat.SHORT, DateFormat.SHORT
                            )
                            Text(
                                fmt.format(Date(entity.timestampMillis)),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Only clears the flag in StarredMessages. If that updates the observed id
                        // set, the effect above reloads and the row disappears.
                        IconButton(
                            onClick = { StarredMessages.set(context, entity.id, false) }
                        ) {
                            unstarIcon()
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** Filled star: tapping it removes the star. */
@Composable
private fun unstarIcon() {
    // The unstar string serves as the icon's content description.
    Icon(Icons.Filled.Star, stringResource(R.string.unstar), tint = MaterialTheme.colorScheme.primary)
}
