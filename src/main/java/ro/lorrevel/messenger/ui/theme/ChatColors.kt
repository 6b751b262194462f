package ro.lorrevel.messenger.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colours that aren't part of the Material `ColorScheme` but are needed by the chat surface:
 *   - bubble fills and content colours for outgoing/incoming messages
 *   - wallpaper (the chat list's background) and its pattern overlay
 *   - meta text (timestamps) and read ticks
 *   - date chips
 */
data class ChatColors(
    val outgoingBubble: Color,
    val onOutgoingBubble: Color,
    val incomingBubble: Color,
    val onIncomingBubble: Color,
    val wallpaper: Color,
    /** Pattern overlaid on the wallpaper. */
    val wallpaperPattern: Color,
    val meta: Color,
    val readTick: Color,
    val dateChip: Color,
    val onDateChip: Color,
)
