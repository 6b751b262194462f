/*
 * Keeps the chat background choice in a process-wide StateFlow backed by SharedPreferences, and
 * paints it as a Compose modifier. load reads the stored style name once per process. setWallpaper
 * writes the name and updates the flow at once, so collectors see the change without rereading
 * preferences.
 */
package ro.lorrevel.messenger.ui.common

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ro.lorrevel.messenger.ui.theme.LocalChatColors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Preferinta globala de UI pentru fundalul ecranului de chat.
 *
 * Se persista in SharedPreferences si se expune ca StateFlow.
 */
object ChatAppearance {

    private const val PREFS = "fir_ui_prefs"
    private const val KEY_WALLPAPER = "chat_wallpaper"

    /**
     * Only the first load call reads preferences; later calls keep the current value, including
     * one set by setWallpaper.
     */
    private var loaded = false
    private val _wallpaper = MutableStateFlow(ChatWallpaperStyle.PATTERN)
    val wallpaper: StateFlow<ChatWallpaperStyle> = _wallpaper

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_WALLPAPER, null)
        // A missing or unrecognised stored name falls back to PATTERN.
        _wallpaper.value =
            ChatWallpaperStyle.values().firstOrNull { it.name == raw } ?: ChatWallpaperStyle.PATTERN
    }

    fun setWallpaper(context: Context, style: ChatWallpaperStyle) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_WALLPAPER, style.name)
            .apply()
        // The flow changes immediately, even though apply() writes to disk asynchronously.
        _wallpaper.value = style
    }
}

/** Background of the chat screen: the drawn pattern, a gradient or a plain colour. */
enum class ChatWallpaperStyle { PATTERN, GRADIENT, PLAIN }

/** Draws the chosen chat background in the theme's wallpaper colours. */
@Composable
fun Modifier.chatWallpaper(style: ChatWallpaperStyle): Modifier {
    val colors = LocalChatColors.current
    return when (style) {
        ChatWallpaperStyle.PLAIN -> background(colors.wallpaper)
        // The gradient fades from transparent at the top to the pattern colour at the bottom, over
        // the plain base colour.
        ChatWallpaperStyle.GRADIENT -> background(colors.wallpaper).background(Brush.verticalGradient(listOf(Color.Transparent, colors.wallpaperPattern)))
        ChatWallpaperStyle.PATTERN -> background(colors.wallpaper).drawBehind {
            // Dots sit on a 24dp grid, starting 12dp from each edge; a 100dp-wide area gets dots
            // at 12, 36, 60 and 84dp, each with a 2dp radius.
            val step = 24.dp.toPx()
            var y = step / 2
            while (y < size.height) {
                var x = step / 2
                while (x < size.width) { drawCircle(colors.wallpaperPattern, 2.dp.toPx(), Offset(x, y)); x += step }
                y += step
            }
        }
    }
}
