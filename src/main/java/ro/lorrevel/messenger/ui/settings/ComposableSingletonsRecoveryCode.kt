/*
 * Holds composable lambdas that each render one Text, with its string read from resources at
 * composition time so it follows the current configuration. composableLambdaInstance builds each
 * lambda once, when the object initializes, with a fixed integer key and false for its tracked
 * flag. Some lambdas take no receiver and suit plain content slots. Others take a RowScope
 * receiver and suit row-based slots such as Material3 button content.
 */
package ro.lorrevel.messenger.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import ro.lorrevel.messenger.R

// Shared composable lambdas for the recovery code screen, each registered under a fixed group key.
@OptIn(ComposeCompilerApi::class)
internal object ComposableSingletonsRecoveryCodeKt {
    /**
     * Same body as the lambda at 29 but a separate instance with its own key, so callers choose
     * one by field name.
     */
    internal val `lambda$-36250853`: @Composable (() -> Unit) = composableLambdaInstance(-36250853, false) @Composable {
        Text(stringResource(R.string.rcode_code))
    } as @Composable (() -> Unit)

    /**
     * The RowScope receiver lets this lambda be passed where a button-style slot expects row
     * content.
     */
    internal val `lambda$599193362`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(599193362, false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.rcode_code_noted))
        }) as @Composable (RowScope.() -> Unit)

    /**
     * Shows the same string as the lambdas at 33 and 43, but each is a separate instance under its
     * own key.
     */
    internal val `lambda$-1801440048`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1801440048, false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.rcode_code_new))
        }) as @Composable (RowScope.() -> Unit)

    internal val `lambda$-855256405`: @Composable (() -> Unit) = composableLambdaInstance(-855256405, false) @Composable {
        Text(stringResource(R.string.rcode_code))
    } as @Composable (() -> Unit)

    internal val `lambda$-1891144509`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1891144509, false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.rcode_code_new))
        }) as @Composable (RowScope.() -> Unit)

    /**
     * The only lambda here that uses the shared cancel string instead of a recovery-code string.
     */
    internal val `lambda$1365238213`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1365238213, false,
        @Composable fun RowScope.() {
            Text(stringResource(R.string.cancel))
        }) as @Composable (RowScope.() -> Unit)

    internal val `lambda$1950331594`: @Composable (() -> Unit) = composableLambdaInstance(1950331594, false) @Composable {
        Text(stringResource(R.string.rcode_code_new))
    } as @Composable (() -> Unit)

    /**
     * The only lambda that shows rcode_code_new_text; it needs no receiver, so it fits a plain
     * text slot.
     */
    internal val `lambda$1431039307`: @Composable (() -> Unit) = composableLambdaInstance(1431039307, false) @Composable {
        Text(stringResource(R.string.rcode_code_new_text))
    } as @Composable (() -> Unit)
}
