/*
 * Provides shared composable lambdas for the disappearing-timer dialog: a close button label with
 * a RowScope receiver for a button's content slot, and the dialog's title text, both read from
 * string resources.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

internal val closeTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}
internal val disappearingMessagesText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.disappearing_messages)
    )
}
