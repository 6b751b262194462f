package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

/**
 * RowScope receivers fit button content slots, while the receiver-less lambdas fit title and text
 * slots.
 */
val noCodeButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rcode_no_code))
}

val restoreButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rcode_restore))
}

val restoreTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_restore_title))
}

val codeTitleContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_code))
}

val remindTextContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_remind_text))
}

/**
 * This shows the same string as codeTitleContent, but as separate values either can be changed
 * alone.
 */
val codeDisplayContent: @Composable () -> Unit = {
    Text(stringResource(R.string.rcode_code))
}

val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.later))
}

val settingsButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings))
}
