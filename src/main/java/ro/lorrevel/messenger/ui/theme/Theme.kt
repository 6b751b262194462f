/*
 * Builds the app's Material 3 theme and a matching set of chat colours from a theme variant and a
 * dark-mode flag. Each variant has a private light and dark ColorScheme, and colorSchemeFor picks
 * between them. chatColorsFor derives bubble, background and text colours from the same two
 * inputs. FirTheme chooses the scheme, or a system dynamic scheme on API 31 and up, provides the
 * chat colours through LocalChatColors and wraps the content in MaterialTheme.
 */
package ro.lorrevel.messenger.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fallback for reads outside any FirTheme: the blue light chat palette. Because it is a static
 * local, providing a new value recomposes the whole subtree under the provider rather than only
 * its readers.
 */
val LocalChatColors = staticCompositionLocalOf { chatColorsFor(FirThemeVariant.BLUE, false) }

private val ClassicLightColors = lightColorScheme(
    primary = FirClassic,
    onPrimary = Color.White,
    primaryContainer = FirClassicLight,
    onPrimaryContainer = FirClassicDark,
    secondary = FirClassicBright,
    background = FirClassicBackgroundLight,
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F2F5),
    error = FirErrorRed,
)

private val ClassicDarkColors = darkColorScheme(
    primary = FirClassicBright,
    onPrimary = Color(0xFF0B141A),
    primaryContainer = FirClassicDark,
    onPrimaryContainer = FirClassicLight,
    secondary = FirClassicBright,
    background = FirClassicBackgroundDark,
    surface = FirClassicSurfaceDark,
    surfaceVariant = FirClassicBubbleReceivedDark,
    error = FirErrorRed,
)

/**
 * The only scheme with no light counterpart, so it is used whatever the dark flag says. Background
 * and surface are both FirAmoledBlack.
 */
private val AmoledColors = darkColorScheme(
    primary = FirBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E2A55),
    onPrimaryContainer = FirBlueLight,
    secondary = FirTeal,
    background = FirAmoledBlack,
    surface = FirAmoledBlack,
    surfaceVariant = FirAmoledBubbleReceived,
    error = FirErrorRed,
)

private val BlueLightColors = lightColorScheme(
    primary = FirBlue,
    onPrimary = Color.White,
    primaryContainer = FirBlueLight,
    onPrimaryContainer = FirBlueDark,
    secondary = FirTeal,
    background = FirBackgroundLight,
    surface = FirSurfaceLight,
    surfaceVariant = FirBubbleReceivedLight,
    error = FirErrorRed,
)

private val BlueDarkColors = darkColorScheme(
    primary = FirBlue,
    onPrimary = Color.White,
    primaryContainer = FirBlueDark,
    onPrimaryContainer = FirBlueLight,
    secondary = FirTeal,
    background = FirBackgroundDark,
    surface = FirSurfaceDark,
    surfaceVariant = FirBubbleReceivedDark,
    error = FirErrorRed,
)

private val GreenLightColors = lightColorScheme(
    primary = FirGreen,
    onPrimary = Color.White,
    primaryContainer = FirGreenLight,
    onPrimaryContainer = FirGreenDark,
    secondary = FirGreenSecondary,
    background = FirGreenBackgroundLight,
    surface = FirGreenSurfaceLight,
    surfaceVariant = FirGreenBubbleReceivedLight,
    error = FirErrorRed,
)

private val GreenDarkColors = darkColorScheme(
    primary = FirGreen,
    onPrimary = Color.White,
    primaryContainer = FirGreenDark,
    onPrimaryContainer = FirGreenLight,
    secondary = FirGreenSecondary,
    background = FirGreenBackgroundDark,
    surface = FirGreenSurfaceDark,
    surfaceVariant = FirGreenBubbleReceivedDark,
    error = FirErrorRed,
)

private val VioletLightColors = lightColorScheme(
    primary = FirViolet,
    onPrimary = Color.White,
    primaryContainer = FirVioletLight,
    onPrimaryContainer = FirVioletDark,
    secondary = FirVioletSecondary,
    background = FirVioletBackgroundLight,
    surface = FirVioletSurfaceLight,
    surfaceVariant = FirVioletBubbleReceivedLight,
    error = FirErrorRed,
)

private val VioletDarkColors = darkColorScheme(
    primary = FirViolet,
    onPrimary = Color.White,
    primaryContainer = FirVioletDark,
    onPrimaryContainer = FirVioletLight,
    secondary = FirVioletSecondary,
    background = FirVioletBackgroundDark,
    surface = FirVioletSurfaceDark,
    surfaceVariant = FirVioletBubbleReceivedDark,
    error = FirErrorRed,
)

/**
 * Picks each chat colour with a when over the variant or an isDark check. Every enum value is
 * covered, so adding a variant fails compilation until each when handles it. For example, GREEN
 * with darkTheme false gives FirGreenLight, white, and Color(0xFFE6F0EA) for the first three
 * colours.
 */
private fun chatColorsFor(variant: FirThemeVariant, darkTheme: Boolean): ChatColors {
    // AMOLED always uses the dark chat palette
    val isDark = darkTheme || variant == FirThemeVariant.AMOLED

    // AMOLED gets one fixed colour, the same value as its primaryContainer, and does not look at
    // isDark.
    val ownBubble = when (variant) {
        FirThemeVariant.BLUE -> if (isDark) Color(0xFF26346E) else FirBlueLight
        FirThemeVariant.GREEN -> if (isDark) Color(0xFF125E3C) else FirGreenLight
        FirThemeVariant.VIOLET -> if (isDark) Color(0xFF3B2A6E) else FirVioletLight
        FirThemeVariant.CLASSIC -> if (isDark) FirClassicDark else FirClassicLight
        FirThemeVariant.AMOLED -> Color(0xFF1E2A55)
    }
    // In light mode every variant uses white for received bubbles. Only dark mode, or AMOLED, uses
    // the variant's own received colour.
    val theirBubble = if (isDark) when (variant) {
        FirThemeVariant.BLUE -> FirBubbleReceivedDark
        FirThemeVariant.GREEN -> FirGreenBubbleReceivedDark
        FirThemeVariant.VIOLET -> FirVioletBubbleReceivedDark
        FirThemeVariant.CLASSIC -> FirClassicBubbleReceivedDark
        FirThemeVariant.AMOLED -> FirAmoledBubbleReceived
    } else Color.White
    // For BLUE, GREEN and VIOLET, the dark branch reuses the background from their dark
    // ColorScheme, but the light branch does not.
    val screenBackground = when (variant) {
        FirThemeVariant.BLUE -> if (isDark) FirBackgroundDark else Color(0xFFE9ECF5)
        FirThemeVariant.GREEN -> if (isDark) FirGreenBackgroundDark else Color(0xFFE6F0EA)
        FirThemeVariant.VIOLET -> if (isDark) FirVioletBackgroundDark else Color(0xFFEDE9F6)
        FirThemeVariant.CLASSIC -> if (isDark) Color(0xFF0B141A) else Color(0xFFEFEAE2)
        FirThemeVariant.AMOLED -> FirAmoledBlack
    }
    // One text colour serves both bubble kinds and is passed twice to ChatColors.
    val bubbleText = if (isDark) Color(0xFFE9EDEF) else Color(0xFF111B21)
    // Translucent overlays, so the chip tints whatever screen background lies beneath it.
    val dateChipFill = if (isDark) Color.White.copy(alpha = 0.045f) else Color.Black.copy(alpha = 0.055f)

    val metaText = if (isDark) FirMetaDark else FirMetaLight
    val readTicks = FirReadTick

    // The arguments are positional, so their order must match the ChatColors constructor. Changing
    // the order swaps colours without any compile error, since all of them are Color.
    return ChatColors(
        ownBubble,
        bubbleText,
        theirBubble,
        bubbleText,
        screenBackground,
        dateChipFill,
        metaText,
        readTicks,
        if (isDark) Color(0xFF1D282F) else Color.White,
        if (isDark) metaText else Color(0xFF54656F),
    )
}

/**
 * AMOLED ignores darkTheme here. A light request still gets the dark AMOLED scheme, which agrees
 * with chatColorsFor forcing isDark.
 */
private fun colorSchemeFor(variant: FirThemeVariant, darkTheme: Boolean): ColorScheme {
    return when (variant) {
        FirThemeVariant.BLUE -> if (darkTheme) BlueDarkColors else BlueLightColors
        FirThemeVariant.GREEN -> if (darkTheme) GreenDarkColors else GreenLightColors
        FirThemeVariant.VIOLET -> if (darkTheme) VioletDarkColors else VioletLightColors
        FirThemeVariant.CLASSIC -> if (darkTheme) ClassicDarkColors else ClassicLightColors
        FirThemeVariant.AMOLED -> AmoledColors
    }
}

@Composable
fun FirTheme(
    themeVariant: FirThemeVariant = FirThemeVariant.BLUE,
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Dynamic colour needs both the flag and API 31 or higher. On older devices it falls back to
    // the variant scheme without any error.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= 31 -> {
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        else -> colorSchemeFor(themeVariant, darkTheme)
    }
    // Chat colours always follow themeVariant and darkTheme, even when MaterialTheme gets a
    // dynamic scheme. Bubbles therefore keep the variant's palette under dynamic colour.
    CompositionLocalProvider(LocalChatColors provides chatColorsFor(themeVariant, darkTheme)) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
