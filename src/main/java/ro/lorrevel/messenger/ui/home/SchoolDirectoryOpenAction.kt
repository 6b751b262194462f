/*
 * Wraps one member's open-chat request as a no-argument click handler. Invoking it forwards the
 * member, together with the stored scope, the shared busy and error states, the context and the
 * callback, to openChat.
 */
package ro.lorrevel.messenger.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ro.lorrevel.messenger.data.Contact
import ro.lorrevel.messenger.data.School

internal class SchoolDirectoryOpenAction(
    private val member: School.Member,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val onOpenChat: (Contact) -> Unit
) : () -> Unit {
  override fun invoke() {
    openChat(
        scope,
        busy,
        error,
        context,
        onOpenChat,
        member
    )
  }
}
