/*
 * Holds two top-level composable lambdas that each render one localized string; as vals they are
 * built once and reused across recompositions.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.lorrevel.messenger.R

// Shared content lambdas used by ForwardDialog.
internal val `forwardToTextLambda` = @Composable {
    Text(text = androidx.compose.ui.res.stringResource(R.string.forward_to))
}

/**
 * The RowScope receiver lets this fill content slots typed RowScope, such as a Material 3 button's
 * content.
 */
internal val `cancelButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.cancel))
}
