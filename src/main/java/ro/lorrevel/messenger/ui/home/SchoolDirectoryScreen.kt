/*
 * Shows the members of the user's school as a searchable list split into sections, and opens a
 * chat when a member is tapped. The composable starts from the cached School.directory, refreshes
 * it once, then recomputes the filtered and grouped list on every recomposition. It drops the
 * current user and any member that does not match the query. Tapping a row hands the shared
 * selectedId and error states to openChat. openChat marks that row busy, finds or creates a
 * Contact in a coroutine, then either calls onOpenChat or writes a message that the screen shows
 * above the list.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.SecureKeyStorage
import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.ContactBook
import ro.lorrevel.messenger.data.ContactsRepository
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.network.RetrofitClient
import ro.lorrevel.messenger.network.SocketManager

/**
 * Membrii școlii pe secțiuni: conducerea întâi, apoi cadrele didactice,
 * personalul auxiliar și ceilalți. Apăsarea deschide chat-ul.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchoolDirectoryScreen(
    onOpenChat: (Contact) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    // Seeded from the cached directory so a list from an earlier load appears at once while the
    // refresh runs.
    val members = remember { mutableStateOf(School.directory) }
    val schoolName = remember { mutableStateOf(School.me?.schoolName) }
    val query = remember { mutableStateOf("") }
    // Holds the userId of the row whose chat is being opened. That row shows a spinner and ignores
    // clicks. Only one id is held, so a newer tap replaces it.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Written only by openChat, which clears it at the start of every tap and sets it when opening
    // fails.
    val error = remember { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)

    // Keyed on Unit, so it runs once when the screen enters composition and not on every
    // keystroke. After the refresh, the states are copied again from School so the screen
    // recomposes with fresh data, and loading is cleared whatever the refresh returned.
    LaunchedEffect(Unit) {
        School.refresh(context, true)
        members.value = School.directory
        schoolName.value = School.me?.schoolName
        loading.value = false
    }

    // Read on every recomposition. A member whose userId equals the stored id is left out, so the
    // user never sees themselves.
    val myId = SecureKeyStorage(context).getUserId()
    // The query is trimmed and lowercased with Locale.ROOT and matched as a substring of the
    // lowercased name or label. For example, "  ION " becomes "ion" and matches a name containing
    // "Ionescu". An empty query keeps every member.
    val q = query.value.trim().lowercase(Locale.ROOT)
    val list = members.value
        .filter { m ->
            m.userId != myId &&
                (q.isEmpty() ||
                    m.name.lowercase(Locale.ROOT).contains(q) ||
                    m.label.lowercase(Locale.ROOT).contains(q))
        }
    // Remembered so the same predicate is reused across recompositions. A job starting with
    // "Director" in any case, such as "director adjunct", counts; a null job does not.
    val isDirector = remember {
        { m: School.Member -> m.job?.startsWith("Director", ignoreCase = true) == true }
    }
    // Directors go only to leaders whatever their category. The other three filters exclude
    // directors and split the rest by category, and any other or null category falls into other.
    // Each shown member therefore lands in exactly one section, which keeps the LazyColumn keys
    // unique.
    val leaders = list.filter(isDirector)
    val teachers = list.filter { !isDirector(it) && it.category == "didactic" }
    val aux = list.filter { !isDirector(it) && it.category == "auxiliar" }
    val other = list.filter { !isDirector(it) && it.category !in setOf("didactic", "auxiliar") }
    // doar secțiunile care au membri
    val sections = listOf(
        stringResource(R.string.school_section_leaders) to leaders,
        stringResource(R.string.school_section_teachers) to teachers,
        stringResource(R.string.school_section_auxiliary) to aux,
        stringResource(R.string.school_section_other) to other
    ).filter { it.second.isNotEmpty() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to the generic title while School.me or its school name is
                        // null.
                        val name = schoolName.value
                            ?: stringResource(R.string.school_directory_title)
                        Text(name, maxLines = 1)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(stringResource(R.string.school_search_hint)) },
                singleLine = true
            )
            error.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            // The order matters. The spinner shows only while loading with an empty cache, then
            // the not-a-member notice, then the empty notice. The empty notice covers both a
            // school with no other members and a query that matches nobody.
            if (loading.value && members.value.isEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (School.me == null) {
                Text(
                    stringResource(R.string.school_not_member),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else if (list.isEmpty()) {
                Text(
                    stringResource(R.string.school_empty),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    for ((title, group) in sections) {
                        // Headers use the "h-" prefix and members use "m-", so a section title and
                        // a member id can never produce the same lazy-list key.
                        item(key = "h-$title") {
                            Text(
                                title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp)
                            )
                        }
                        items(group, key = { "m-${it.id}" }) { m ->
                            val rowLoading = selectedId.value == m.userId
                            // The same director test as isDirector. Directors get a primary-tinted
                            // icon and never show a class name.
                            val director = m.job?.startsWith("Director", ignoreCase = true) == true
                            ListItem(
                                headlineContent = {
                                    Text(
                                        m.name,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                },
                                supportingContent = {
                                    Column {
                                        Text(
                                            m.label,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        // The class line appears only for non-directors with a
                                        // non-blank className.
                                        if (!m.className.isNullOrBlank() && !director) {
                                            Text(
                                                m.className,
                                                color = MaterialTheme.colorScheme.outline,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }
                                },
                                leadingContent = {
                                    if (rowLoading) {
                                        CircularProgressIndicator(
                                            Modifier.padding(12.dp),
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Icon(
                                            Icons.Default.Groups,
                                            null,
                                            tint = if (director) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                            }
                                        )
                                    }
                                },
                                modifier = Modifier.clickable(enabled = !rowLoading) {
                                    // Clicking is disabled while this row's spinner shows, which
                                    // prevents a second request for the same member. Other rows
                                    // stay clickable and take over selectedId.
                                    openChat(scope, selectedId, error, context, onOpenChat, m)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Works only through the states and callback it is given, so any caller with its own scope and
 * states can reuse it. The work runs in a coroutine on that scope.
 */
internal fun openChat(
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    error: MutableState<String?>,
    context: android.content.Context,
    onOpenChat: (Contact) -> Unit,
    member: School.Member
) {
    // A member without a userId cannot be messaged. The tap does nothing: no spinner and no error.
    val uid = member.userId ?: return
    selectedId.value = uid
    error.value = null
    scope.launch {
        try {
            val repo = ContactsRepository(context)
            // A contact already saved locally is reused without any network call.
            val existing = repo.getAllContacts().find { it.userId == uid }
            val contact = existing ?: run {
                val token = SecureKeyStorage(context).getAuthToken().orEmpty()
                val resp = RetrofitClient.api.lookupUserById(
                    uid,
                    "Bearer $token"
                )
                // A non-successful response or an empty body leaves info null. That yields no
                // contact and the failure message.
                val info = if (resp.isSuccessful) resp.body() else null
                if (info != null) {
                    // Waits up to 8000 ms for the socket before the first request. The wait's
                    // result is not checked, so the request is sent either way.
                    SocketManager.connect(token)
                    SocketManager.awaitConnected(8000L)
                    var send = ContactBook.requestUser(
                        context,
                        info.id,
                        info.username,
                        info.public_key
                    )
                    // reîncearcă de cel mult 3 ori, cu pauză tot mai lungă
                    var tries = 0
                    // Only Failed is retried, at most 3 more times, after pauses of 2, 4 and 6
                    // seconds. That means at most 4 calls and 12 seconds of waiting. NotFound is
                    // returned at once without retrying.
                    while (send is ContactBook.SendResult.Failed && tries < 3) {
                        tries++
                        delay(2_000L * tries)
                        send = ContactBook.requestUser(
                            context,
                            info.id,
                            info.username,
                            info.public_key
                        )
                    }
                    // Any result other than Failed or NotFound counts as success. The Contact is
                    // then built from the lookup data, not from the send result.
                    if (send !is ContactBook.SendResult.Failed &&
                        send !is ContactBook.SendResult.NotFound
                    ) {
                        Contact(info.id, info.username, info.public_key)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            if (contact != null) {
                onOpenChat(contact)
            } else {
                error.value = context.getString(R.string.school_open_failed)
            }
        } catch (e: Exception) {
            // Any exception during the lookup, connect or request ends with the same generic
            // message as a failed lookup.
            error.value = context.getString(R.string.school_open_failed)
        } finally {
            // Runs on success, failure and exceptions alike. The mark is cleared only while it
            // still belongs to this row, so a row tapped later keeps its spinner.
            if (selectedId.value == uid) selectedId.value = null
        }
    }
}
