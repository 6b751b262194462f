/*
 * Holds a fixed set of composable lambdas that capture no state. Each is stored once as a field of
 * a singleton object, so the same instance can be reused wherever it is passed. The lambdas are
 * small slot contents for a group chat screen: button labels, titles, placeholders and toolbar
 * icons. Each one reads its text from string resources when it composes. Fields typed with a
 * RowScope receiver can fill slots that lay their content out in a row, such as Material 3 button
 * content, while the rest take no receiver.
 */
package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

/**
 * ComposableSingletons$GroupChatScreenKt — lambdas without captures cached by the Compose
 * compiler for GroupChatScreen.kt, each keyed by its composable lambda key.
 */
@Suppress("ClassName", "PropertyName", "MemberVisibilityCanBePrivate")
internal object ComposableSingletonsGroupChatScreenKt {
    /**
     * The RowScope receiver lets this lambda go where a slot expects row-scoped content. It uses
     * none of the scope's modifiers, so the label is only a Text.
     */
    internal val `lambda$300897704`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.ok))
        }

    /**
     * Several fields in this object render the same cancel label. Each is a separate object, so
     * editing one leaves the others unchanged.
     */
    internal val `lambda$-1104293974`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * Has the same content as `lambda$-1636380490` further down. Both must be edited to keep their
     * wording in step.
     */
    internal val `lambda$-1837372113`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_admins_only))
        }

    internal val `lambda$-729206427`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.search_in_chat_hint))
        }

    /**
     * stringResource is read on each composition, so the content description follows the current
     * locale and configuration without this object being rebuilt.
     */
    internal val `lambda$1279276655`: @Composable () -> Unit =
        {
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    internal val `lambda$82085729`: @Composable () -> Unit =
        {
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.previous_result))
        }

    internal val `lambda$694572298`: @Composable () -> Unit =
        {
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.next_result))
        }

    internal val `lambda$-1878674115`: @Composable () -> Unit =
        {
            Icon(Icons.Default.Videocam, contentDescription = stringResource(R.string.video_call))
        }

    internal val `lambda$1368902118`: @Composable () -> Unit =
        {
            Icon(Icons.Default.Call, contentDescription = stringResource(R.string.audio_call))
        }

    internal val `lambda$259280050`: @Composable () -> Unit =
        {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.more_options))
        }

    internal val `lambda$723895515`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.search_in_chat))
        }

    /**
     * A null contentDescription marks the icon as decorative. Accessibility services skip it, so
     * any spoken label has to come from surrounding content.
     */
    internal val `lambda$-1038279714`: @Composable () -> Unit =
        {
            Icon(Icons.Default.Search, contentDescription = null)
        }

    internal val `lambda$2099740306`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_members))
        }

    internal val `lambda$-1636380490`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.group_admins_only))
        }

    internal val `lambda$431473968`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.send))
        }

    internal val `lambda$-2031111118`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * The warning sign and its trailing space are added in code rather than held in the resource.
     * Every locale therefore shows the same symbol ahead of the translated text, as "⚠ " followed
     * by the resolved string.
     */
    internal val `lambda$2084091447`: @Composable () -> Unit =
        {
            Text(text = "⚠ " + stringResource(R.string.urgent_new))
        }

    internal val `lambda$-729297848`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.urgent_text))
        }

    /**
     * Only the label is defined here; this lambda holds no click handling or call logic.
     */
    internal val `lambda$-1447410415`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.group_call_join))
        }

    internal val `lambda$-896785459`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.save))
        }

    internal val `lambda$-1751324917`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    internal val `lambda$-2052083034`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.edit_message))
        }

    internal val `lambda$-123064149`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    internal val `lambda$-438836167`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.close))
        }

    internal val `lambda$1065783645`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.make_admin))
        }

    internal val `lambda$-1333426525`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.add_members))
        }

    internal val `lambda$-62304940`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.add))
        }

    internal val `lambda$-1410438510`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * This is the no-receiver form of the add-members label, unlike `lambda$-1333426525`, which
     * takes RowScope. The receiver type decides which slots each one can fill, even though both
     * show the same text.
     */
    internal val `lambda$-1954113747`: @Composable () -> Unit =
        {
            Text(text = stringResource(R.string.add_members))
        }

    /**
     * The last of the cancel labels. Like the others, it is fixed at object creation and resolves
     * its text only when composed.
     */
    internal val `lambda$967984267`: @Composable RowScope.() -> Unit =
        {
            Text(text = stringResource(R.string.cancel))
        }

}
