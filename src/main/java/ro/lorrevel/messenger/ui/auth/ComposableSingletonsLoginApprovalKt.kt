/*
 * Nine fixed composable lambdas each draw one string resource as a Text. Because they are vals on
 * an object, every access returns the same lambda instance. The receiver type decides which slot
 * each can fill.
 */
package ro.lorrevel.messenger.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

// Shared composable text lambdas for the login approval screen's buttons and fields.
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsLoginApprovalKt {
    /**
     * The RowScope receiver matches slots typed RowScope.() -> Unit, such as the content of a
     * Material3 Button.
     */
    internal val `lambda$_1980305675`: @Composable RowScope.() -> Unit =
        @Composable {
            // stringResource resolves the text during composition, so it follows the current
            // configuration and locale.
            Text(stringResource(R.string.back))
        }

    /**
     * This lambda has no receiver, so it fits plain () -> Unit slots such as a Material3 TextField
     * label.
     */
    internal val `lambda$583233020`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_pin_label))
        }

    internal val `lambda$2140956498`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_confirm_pin))
        }

    /**
     * Like the PIN label above, this lambda has no RowScope receiver.
     */
    internal val `lambda$_1878904155`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_email_label))
        }

    internal val `lambda$444739195`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_send_link))
        }

    internal val `lambda$2123167992`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_use_pin))
        }

    internal val `lambda$1758933231`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_use_email))
        }

    internal val `lambda$_1013930183`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.approval_other_option))
        }

    /**
     * This is the last of the seven RowScope button texts in this object.
     */
    internal val `lambda$1285553255`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.cancel))
        }
}
