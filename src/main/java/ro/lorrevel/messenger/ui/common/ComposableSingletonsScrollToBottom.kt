/*
 * Provides one shared downward-arrow icon, drawn at 26 dp and labelled from the app's string
 * resources for accessibility.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R

internal val scrollToBottomIcon =
        @Composable
        {
            // Size is fixed here, so callers can't resize it through a modifier.
            Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.scroll_to_last),
                    modifier = Modifier.size(26.dp)
            )
        }
