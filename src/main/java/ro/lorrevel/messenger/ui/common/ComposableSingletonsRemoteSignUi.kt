/*
 * Holds composable lambdas as top-level values, so callers pass one shared instance as slot
 * content instead of building a new lambda on each recomposition. The first three take a RowScope
 * receiver, which matches Material 3 button content slots; the last two take no receiver and suit
 * title or text field label slots.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

internal val remoteSignButtonLabel: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(
                    text = stringResource(R.string.rsign_sign)
            )
        }

/**
 * Uses the platform's own android.R strings, so the OK and Cancel labels follow the system locale
 * text rather than the app's resources.
 */
internal val remoteSignOkLabel: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(
                    text = stringResource(id = android.R.string.ok)
            )
        }

internal val remoteSignCancelLabel: @Composable RowScope.() -> Unit =
        @Composable
        {
            Text(
                    text = stringResource(id = android.R.string.cancel)
            )
        }

internal val remoteSignTitle =
        @Composable
        {
            Text(
                    text = stringResource(R.string.rsign_title)
            )
        }

internal val remoteSignPinLabel =
        @Composable
        {
            Text(
                    text = stringResource(R.string.rsign_pin)
            )
        }
