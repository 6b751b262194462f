/*
 * Holds a fixed set of shared composable lambdas, each drawing one label, section header or icon
 * whose text comes from string resources. Each value is created once inside the object and reused,
 * because none of them captures outside state. The receiver type decides which slot a value fits:
 * RowScope for row content such as Material 3 button bodies, LazyItemScope for lazy-list items,
 * and no receiver for plain title, label or icon slots. stringResource runs at composition time,
 * so the text follows the current locale.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R

@Suppress("ktlint")
object ComposableSingletonsHomeScreenKt {
    /**
     * The RowScope receiver lets this go where row content is expected. The text takes its color
     * and style from the enclosing container.
     */
    internal val `lambda$1050672014`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    internal val `lambda$-46571844`: @Composable () -> Unit = {
        Text(stringResource(R.string.notes_desc))
    }

    /**
     * Bold titleMedium text with 16.dp padding. The header at the next value uses the same
     * settings, so the two section titles line up.
     */
    internal val `lambda$856929757`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.incoming_requests),
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$-1784765050`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.contacts),
            modifier = Modifier.padding(16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$-53391259`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.contact_options),
        )
    }

    /**
     * This has the same text as the next value, but without a receiver. A separate value is needed
     * for each slot type, because a RowScope lambda can't fill a plain slot.
     */
    internal val `lambda$1147994254`: @Composable () -> Unit = {
        Text(stringResource(R.string.remove_and_block))
    }

    internal val `lambda$-1265120490`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove_and_block))
    }

    /**
     * This is one of three separate cancel values. Editing one changes only the place that uses
     * that value.
     */
    internal val `lambda$2000674968`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Fills the row width and pads 32.dp on every side, so the centered empty-state message sits
     * well clear of the list edges.
     */
    internal val `lambda$853093989`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // onSurfaceVariant gives a muted color, and center alignment keeps wrapped lines
            // centered too.
            Text(
                text = stringResource(R.string.no_contacts),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }

    internal val `lambda$-228725346`: @Composable () -> Unit = {
        Text(stringResource(R.string.remove_text))
    }

    internal val `lambda$2015551211`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.send))
    }

    internal val `lambda$1750903721`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    internal val `lambda$-36081916`: @Composable () -> Unit = {
        Text(stringResource(R.string.send_contact_request))
    }

    internal val `lambda$1817658579`: @Composable () -> Unit = {
        Text(stringResource(R.string.username))
    }

    internal val `lambda$678777162`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create))
    }

    internal val `lambda$1353937288`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$-852695645`: @Composable () -> Unit = {
        Text(stringResource(R.string.new_group))
    }

    internal val `lambda$669442354`: @Composable () -> Unit = {
        Text(stringResource(R.string.group_name))
    }

    internal val `lambda$-312420367`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.accept))
    }

    internal val `lambda$-291263464`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.accept_anyway))
    }

    internal val `lambda$611657114`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val `lambda$1637327327`: @Composable () -> Unit = {
        Text(stringResource(R.string.name_lookalike_title))
    }

    internal val `lambda$986516698`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.decline))
    }

    /**
     * Unlike the contacts header above, this has no padding and no titleMedium style, so only its
     * weight is fixed. Size and color come from the slot it fills.
     */
    internal val `lambda$-27927170`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.contacts),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$-205915938`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    internal val `lambda$-1687629551`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode,
            contentDescription = stringResource(R.string.my_qr_code),
        )
    }

    /**
     * A fixed literal instead of a string resource, so this text isn't looked up per locale.
     */
    internal val `lambda$44980104`: @Composable () -> Unit = {
        Text("\u22ee")
    }

    internal val `lambda$582882184`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings))
    }

    internal val `lambda$-1375753423`: @Composable () -> Unit = {
        Text(stringResource(R.string.logout))
    }

    /**
     * Icons.Default is another name for Icons.Filled. The description repeats the new-group label
     * text for accessibility services.
     */
    internal val `lambda$528084094`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Group,
            contentDescription = stringResource(R.string.new_group),
        )
    }

    /**
     * The content description is the only accessible text here, so an empty or missing add_contact
     * string would leave the icon unlabeled for screen readers.
     */
    internal val `lambda$568339261`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.add_contact),
        )
    }

}
