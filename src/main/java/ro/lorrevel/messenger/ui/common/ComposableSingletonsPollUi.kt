/*
 * Supplies fixed composable lambdas for the poll UI: a title, a question label, three button
 * captions and a close icon, each read as the same instance from this object. Each text is
 * resolved through stringResource, so it follows the current locale.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

/** Shared composable lambdas used by the poll UI. */
object ComposableSingletonsPollUi {
    internal val pollNewTitle: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.poll_new))
    }
    internal val sendButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.send))
    }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.cancel))
    }
    internal val pollQuestionLabel: @Composable () -> Unit = @Composable {
            Text(stringResource(R.string.poll_question))
        }
    internal val okButtonContent: @Composable RowScope.() -> Unit = @Composable {
            Text(stringResource(R.string.ok))
        }
    /**
     * Draws the filled Close icon, and contentDescription gives accessibility services the
     * localized remove text because the icon shows no caption.
     */
    internal val removeIcon: @Composable () -> Unit = @Composable {
            Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(R.string.remove))
    }
}
