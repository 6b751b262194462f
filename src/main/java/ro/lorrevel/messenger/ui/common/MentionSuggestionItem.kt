/*
 * Draws the mention suggestion at a list index as an avatar next to "@name". Tapping the row
 * passes the name, without the "@", to `onPick`.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.ui.chat.InitialsAvatar

class MentionSuggestionItem(
    private val items: List<Any?>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a Pair of alias and name; any other item throws a ClassCastException
        // here.
        val (alias, name) = items[index] as Pair<String, String>
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { onPick(name) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The alias "*" gets a plain "@" avatar; any other alias gets that contact's avatar.
            if (alias == "*") InitialsAvatar("@", 32.dp) else ContactAvatar(alias, name, 32.dp)
            Text(
                "@$name",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
