/*
 * Defines reusable composable lambdas for the contact page: the title text, navigation and action
 * icons, labels for block and report confirm or cancel buttons, block dialog text, a media heading
 * and a link icon. Each is a top-level val, so every caller shares one lambda instance instead of
 * building a new one on each recomposition. Strings come from resources when the lambda composes,
 * so they follow the current locale.
 */
package ro.lorrevel.messenger.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

internal val contactTitleText: @Composable () -> Unit = { Text(stringResource(R.string.contact)) }
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ArrowBack,
        stringResource(R.string.back)
    )
}
/**
 * Passing null as the content description marks these icons as decorative for accessibility,
 * unlike the back icons, which carry the back string.
 */
internal val callIcon: @Composable () -> Unit = { Icon(Icons.Filled.Call, null) }
internal val videocamIcon: @Composable () -> Unit = { Icon(Icons.Filled.Videocam, null) }
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }
/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
 * passed there directly.
 */
internal val blockTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.block))
}
internal val cancelBlockTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
internal val reportTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.report))
}
internal val cancelReportTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
internal val blockDialogText: @Composable () -> Unit = { Text(stringResource(R.string.block_text)) }
internal val mediaFilesLinksText: @Composable () -> Unit = { Text(stringResource(R.string.media_files_links)) }
internal val backIconWithLabel: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ArrowBack,
        stringResource(R.string.back)
    )
}
/**
 * The tint reads the theme's primary color at composition, so it follows the active color scheme.
 */
internal val linkIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Link, null, tint = MaterialTheme.colorScheme.primary)
}
