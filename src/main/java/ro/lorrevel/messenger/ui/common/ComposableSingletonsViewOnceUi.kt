/*
 * Supplies the text and icon content for the view-once photo send UI as shared top-level
 * composable lambdas. The send and cancel labels carry a RowScope receiver for button content
 * slots, while the title and close icon take no receiver.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

internal val viewOnceSendLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.send)) }

internal val viewOnceCancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

internal val viewOnceTitle = @Composable { Text(text = stringResource(R.string.photo_send_title)) }

internal val viewOnceCloseIcon =
        @Composable
        {
            // The tint is fixed to white whatever the theme.
            Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.close),
                    tint = Color.White
            )
        }
