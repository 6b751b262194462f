/*
 * Supplies fixed composable lambdas that each draw one localized string for the notice UI, from
 * the title and text-field label to the button captions. Because they are vals of an object, every
 * read returns the same lambda instance.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

/** Shared composable lambdas used by the notice UI. */
object ComposableSingletonsNoticeUi {
    internal val noticeNewTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.notice_new))
    }
    internal val noticeTextLabel: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.notice_text))
    }
    /**
     * The RowScope receiver fits the content slot of Material3 buttons, and the other button
     * lambdas below share this type.
     */
    internal val sendButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.send))
    }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    internal val okButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.ok))
    }
    internal val noticeAckButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.notice_ack))
    }
    internal val noticeAcksTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.notice_acks_title))
        }
}
