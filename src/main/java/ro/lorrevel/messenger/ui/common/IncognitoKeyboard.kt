/*
 * Makes text fields inside content open the keyboard through an interceptor that keeps each
 * field's own input request but adds the no-personalized-learning flag to the editor attributes.
 */
package ro.lorrevel.messenger.ui.common

import androidx.compose.ui.ExperimentalComposeUiApi
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/**
 * Asks keyboards used inside this subtree not to learn from what is typed
 * (personalized learning).
 *
 * Note: this is a best-effort request via [EditorInfo]; keyboards may ignore it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun IncognitoKeyboard(content: @Composable () -> Unit) {
    // Remembered so that recompositions reuse one interceptor instance instead of installing a new
    // one each time.
    val interceptor = remember {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                session: PlatformTextInputSession,
            ): Nothing {
                // Runs for as long as the input session lasts and never returns normally, which
                // matches the Nothing return type.
                session.startInputMethod(
                    object : PlatformTextInputMethodRequest {
                        override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
                            val connection = request.createInputConnection(outAttributes)
                            // Set after the wrapped request has filled outAttributes, so the
                            // field's own imeOptions are kept and the flag is only added on top.
                            outAttributes.imeOptions = outAttributes.imeOptions or
                                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                            return connection
                        }
                    }
                )
            }
        }
    }
    InterceptPlatformTextInput(interceptor = interceptor) {
        content()
    }
}
