/*
 * Renders one row of a lazy school directory list for the member at a given index: an avatar, the
 * member's name and label, and an optional spinner. Clicking the row runs a remembered
 * SchoolDirectoryOpenAction. That action shares the busy and error states with every other row.
 * Any non-null busy value disables clicks on all rows, and only the row whose userId equals that
 * value shows a progress indicator.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.School
import ro.lorrevel.messenger.ui.chat.InitialsAvatar

private class SchoolDirectoryItemContent(
    private val items: List<School.Member>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onOpenChat: (Contact) -> Unit,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>
) {
  /**
   * Called once per displayed index. The index must lie within 0 until items.size, because
   * items[index] throws otherwise.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val member = items[index]
    // Reading busy.value during composition subscribes this row to it, so every row recomposes
    // when busy changes.
    val isInteractionEnabled = busy.value == null
    // The same action instance is reused across recompositions until the scope, context, callback
    // or member changes.
    val open =
        remember(coroutineScope, context, onOpenChat, member) {
          SchoolDirectoryOpenAction(
              member,
              coroutineScope,
              busy,
              error,
              context,
              onOpenChat
          )
        }
    Row(
        Modifier.fillMaxWidth()
            .clickable(isInteractionEnabled, onClick = open)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
      InitialsAvatar(member.name, size = 44.dp)
      Spacer(Modifier.width(12.dp))
      Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        Text(text = member.name, style = MaterialTheme.typography.bodyLarge)
        Text(
            text = member.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
      }
      // For example, busy = "u7" disables every row, but only the member whose userId is "u7"
      // shows the spinner.
      if (busy.value == member.userId) {
        CircularProgressIndicator(Modifier.padding(start = 8.dp).width(20.dp), strokeWidth = 2.dp)
      }
    }
    // The 72dp start inset lines the divider up with the text column: 16dp padding + 44dp avatar +
    // 12dp spacer.
    HorizontalDivider(Modifier.padding(start = 72.dp))
  }
}
