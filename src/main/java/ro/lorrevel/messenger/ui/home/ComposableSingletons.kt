/*
 * Holds reusable Compose content lambdas, each drawing a single text label, a single icon or, in
 * one case, an empty spacer, for slots elsewhere in the home UI. Because they are fields of a
 * singleton object, each lambda is created once and the same instance is passed on every
 * recomposition. Each label resolves its string resource only when it is composed, so the text
 * follows the current locale and configuration. The receiver type of each lambda decides which
 * slots it fits.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ro.lorrevel.messenger.R

/**
 * Fields are initialised once, when the object is first accessed, and are never reassigned.
 */
object ComposableSingletons {
	val searchMessagesHint: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.search_messages_hint))
	}
	
	/**
	 * Uses the same arrow glyph as closeSearchIcon; only the content description read by
	 * accessibility services differs.
	 */
	val backIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.ArrowBack, stringResource(R.string.back))
	}
	
	val closeSearchIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.ArrowBack, stringResource(R.string.close_search))
	}
	
	val searchIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.Search, stringResource(R.string.search_messages))
	}
	
	val contactsIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.People, stringResource(R.string.contacts))
	}
	
	val optionsIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.MoreVert, stringResource(R.string.options))
	}
	
	val schoolDirectoryText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.school_directory))
	}
	
	val payslipsTitleText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.payslips_title))
	}
	
	val scanDocumentText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.scan_document))
	}
	
	val starredMessagesText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.starred_messages))
	}
	
	val settingsText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.settings))
	}
	
	val keyBackupText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.key_backup))
	}
	
	val logoutText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.logout))
	}
	
	val newConversationIcon: @Composable () -> Unit = @Composable {
		Icon(Icons.Filled.Chat, stringResource(R.string.new_conversation))
	}
	
	/**
	 * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
	 * Typography and colour are read from MaterialTheme at composition, so theme changes apply
	 * without rebuilding the lambda.
	 */
	val archiveHintItem: @Composable LazyItemScope.() -> Unit = @Composable {
		Text(
			text = stringResource(R.string.archive_hint),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
		)
	}
	
	/**
	 * Draws nothing and reads no resources; it only adds a fixed 88 dp of empty height to the
	 * list.
	 */
	val spacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
		Spacer(Modifier.height(88.dp))
	}
	
	val backupTitleText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.backup_title))
	}
	
	val backupPasswordText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.backup_password))
	}
	
	/**
	 * The RowScope receiver matches the content parameter of Material 3 buttons, so this and the
	 * other RowScope lambdas can be passed straight to a button.
	 */
	val generateButtonText: @Composable RowScope.() -> Unit = @Composable {
		Text(stringResource(R.string.generate))
	}
	
	val copyButtonText: @Composable RowScope.() -> Unit = @Composable {
		Text(stringResource(R.string.copy))
	}
	
	val closeButtonText: @Composable RowScope.() -> Unit = @Composable {
		Text(stringResource(R.string.close))
	}
	
	/**
	 * It has no receiver, unlike the button labels, so it fits plain slots such as a dialog title.
	 */
	val updateAvailableText: @Composable () -> Unit = @Composable {
		Text(stringResource(R.string.update_available))
	}
	
	val updateNowButtonText: @Composable RowScope.() -> Unit = @Composable {
		Text(stringResource(R.string.update_now))
	}
	
	val laterButtonText: @Composable RowScope.() -> Unit = @Composable {
		Text(stringResource(R.string.later))
	}
}
