/*
 * Holds the main activity's dialog labels as top-level composable lambdas, each reading one string
 * resource through stringResource and rendering it with a Material 3 Text. Values typed () -> Unit
 * fit title and text slots, while those with a RowScope receiver fit button content, which is laid
 * out in a row. The strings are resolved only when a lambda is composed, so the text follows the
 * current configuration, such as a locale change. No state is shared, and the values can be used
 * in any order.
 */
package ro.lorrevel.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Shared composable lambdas for the titles, texts and buttons of the
 * dialogs shown from the main activity, created once instead of on
 * every recomposition.
 */
internal val recoveryRequestedTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.recovery_requested_title)) }

/**
 * The RowScope receiver means this lambda can be invoked only where a RowScope is in scope, as in
 * a button's content slot.
 */
internal val cancelRecovery: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel_recovery)) }

/**
 * Shows the same OK resource as deleteOk and sessionOk, so all three render identical text.
 */
internal val recoveryOk: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.ok)) }

internal val itWasMeRecovery: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.it_was_me)) }

internal val deletionPendingTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.deletion_pending_title)) }

internal val cancelDeletion: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.cancel_deletion)) }

internal val deleteOk: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.ok)) }

/**
 * Uses the same it_was_me resource as itWasMeRecovery.
 */
internal val itWasMeDeletion: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.it_was_me)) }

internal val sessionExpiredTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.session_expired_title)) }

internal val sessionExpiredText: @Composable () -> Unit =
    { Text(stringResource(R.string.session_expired_text)) }

internal val sessionOk: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.ok)) }

internal val notificationsOffTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.notifications_off_title)) }

internal val notificationsOffText: @Composable () -> Unit =
    { Text(stringResource(R.string.notifications_off_text)) }

internal val openSettings: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.open_settings)) }

internal val notNowNotifications: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.not_now)) }

internal val batteryTitle: @Composable () -> Unit =
    { Text(stringResource(R.string.battery_title)) }

/**
 * Resolves the resource into a local first and then builds the string passed to Text from it.
 */
internal val batteryText: @Composable () -> Unit = {
    val text = stringResource(R.string.battery_text)
    Text("" + text)
}

internal val continueButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.continue_)) }

/**
 * Shares the not_now resource with notNowNotifications.
 */
internal val notNowBattery: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.not_now)) }

internal val unlock: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.unlock)) }

internal val updateButton: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.update)) }

/**
 * Like the other button labels, this renders only a Text and carries no click handling, which is
 * supplied by the slot that hosts it.
 */
internal val later: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.later)) }
