/*
 * Defines five composable button-content lambdas, each showing one localized string in a Text;
 * being top-level vals, each lambda object is created once and shared across callers and
 * recompositions.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ro.lorrevel.messenger.R

// Shared button content lambdas used by SecurityCodeDialog.
internal val `okButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.ok))
}

internal val `scanButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.sc_scan))
}

internal val `closeButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.close))
}

internal val `understoodButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.understood))
}

/**
 * Unlike the other four, this one sets labelSmall typography, so its label renders smaller than
 * the default Text style.
 */
internal val `technicalDetailsButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(text = androidx.compose.ui.res.stringResource(R.string.technical_details),
        style = MaterialTheme.typography.labelSmall)
}
