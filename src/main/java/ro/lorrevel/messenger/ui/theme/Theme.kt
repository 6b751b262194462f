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
 * Fallback for composables outside FirTheme: the light BLUE chat palette. A static local
 * recomposes the whole subtree when its value changes, which is acceptable because the theme
 * changes rarely.
 */
val LocalChatColors = staticCompositionLocalOf { chatColorsFor(FirThemeVariant.BLUE, false) }

private val ClassicLightColors = lightColorScheme(
    primary = firClassic,
    onPrimary = Color.White,
    primaryContainer = firClassicLight,
    onPrimaryContainer = firClassicDark,
    secondary = firClassicBright,
    background = firClassicBackgroundLight,
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F2F5),
    error = firErrorRed,
)

private val ClassicDarkColors = darkColorScheme(
    primary = firClassicBright,
    onPrimary = Color(0xFF0B141A),
    primaryContainer = firClassicDark,
    onPrimaryContainer = firClassicLight,
    secondary = firClassicBright,
    background = firClassicBackgroundDark,
    surface = firClassicSurfaceDark,
    surfaceVariant = firClassicBubbleReceivedDark,
    error = firErrorRed,
)

private val AmoledColors = darkColorScheme(
    primary = firBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E2A55),
    onPrimaryContainer = firBlueLight,
    secondary = firTeal,
    background = firAmoledBlack,
    surface = firAmoledBlack,
    surfaceVariant = firAmoledBubbleReceived,
    error = firErrorRed,
)

private val BlueLightColors = lightColorScheme(
    primary = firBlue,
    onPrimary = Color.White,
    primaryContainer = firBlueLight,
    onPrimaryContainer = firBlueDark,
    secondary = firTeal,
    background = firBackgroundLight,
    surface = firSurfaceLight,
    surfaceVariant = firBubbleReceivedLight,
    error = firErrorRed,
)

private val BlueDarkColors = darkColorScheme(
    primary = firBlue,
    onPrimary = Color.White,
    primaryContainer = firBlueDark,
    onPrimaryContainer = firBlueLight,
    secondary = firTeal,
    background = firBackgroundDark,
    surface = firSurfaceDark,
    surfaceVariant = firBubbleReceivedDark,
    error = firErrorRed,
)

private val GreenLightColors = lightColorScheme(
    primary = firGreen,
    onPrimary = Color.White,
    primaryContainer = firGreenLight,
    onPrimaryContainer = firGreenDark,
    secondary = firGreenSecondary,
    background = firGreenBackgroundLight,
    surface = firGreenSurfaceLight,
    surfaceVariant = firGreenBubbleReceivedLight,
    error = firErrorRed,
)

private val GreenDarkColors = darkColorScheme(
    primary = firGreen,
    onPrimary = Color.White,
    primaryContainer = firGreenDark,
    onPrimaryContainer = firGreenLight,
    secondary = firGreenSecondary,
    background = firGreenBackgroundDark,
    surface = firGreenSurfaceDark,
    surfaceVariant = firGreenBubbleReceivedDark,
    error = firErrorRed,
)

private val VioletLightColors = lightColorScheme(
    primary = firViolet,
    onPrimary = Color.White,
    primaryContainer = firVioletLight,
    onPrimaryContainer = firVioletDark,
    secondary = firVioletSecondary,
    background = firVioletBackgroundLight,
    surface = firVioletSurfaceLight,
    surfaceVariant = firVioletBubbleReceivedLight,
    error = firErrorRed,
)

private val VioletDarkColors = darkColorScheme(
    primary = firViolet,
    onPrimary = Color.White,
    primaryContainer = firVioletDark,
    onPrimaryContainer = firVioletLight,
    secondary = firVioletSecondary,
    background = firVioletBackgroundDark,
    surface = firVioletSurfaceDark,
    surfaceVariant = firVioletBubbleReceivedDark,
    error = firErrorRed,
)

/**
 * Builds the chat-specific palette that MaterialTheme has no slots for. It must stay in step with
 * colorSchemeFor, so that AMOLED is dark in both.
 */
private fun chatColorsFor(variant: FirThemeVariant, darkTheme: Boolean): ChatColors {
    // AMOLED always uses the dark chat palette
    val isDark = darkTheme || variant == FirThemeVariant.AMOLED

    val ownBubble = when (variant) {
        FirThemeVariant.BLUE -> if (isDark) Color(0xFF26346E) else firBlueLight
        FirThemeVariant.GREEN -> if (isDark) Color(0xFF125E3C) else firGreenLight
        FirThemeVariant.VIOLET -> if (isDark) Color(0xFF3B2A6E) else firVioletLight
        FirThemeVariant.CLASSIC -> if (isDark) firClassicDark else firClassicLight
        FirThemeVariant.AMOLED -> Color(0xFF1E2A55)
    }
    // Every light variant uses plain white for received bubbles. Only dark mode picks a
    // per-variant shade.
    val theirBubble = if (isDark) when (variant) {
        FirThemeVariant.BLUE -> firBubbleReceivedDark
        FirThemeVariant.GREEN -> firGreenBubbleReceivedDark
        FirThemeVariant.VIOLET -> firVioletBubbleReceivedDark
        FirThemeVariant.CLASSIC -> firClassicBubbleReceivedDark
        FirThemeVariant.AMOLED -> firAmoledBubbleReceived
    } else Color.White
    val screenBackground = when (variant) {
        FirThemeVariant.BLUE -> if (isDark) firBackgroundDark else Color(0xFFE9ECF5)
        FirThemeVariant.GREEN -> if (isDark) firGreenBackgroundDark else Color(0xFFE6F0EA)
        FirThemeVariant.VIOLET -> if (isDark) firVioletBackgroundDark else Color(0xFFEDE9F6)
        FirThemeVariant.CLASSIC -> if (isDark) Color(0xFF0B141A) else Color(0xFFEFEAE2)
        FirThemeVariant.AMOLED -> firAmoledBlack
    }
    val bubbleText = if (isDark) Color(0xFFE9EDEF) else Color(0xFF111B21)
    // The low alpha (4.5% dark, 5.5% light) tints whatever background sits below, so the date chip
    // needs no per-variant color.
    val dateChipFill = if (isDark) Color.White.copy(alpha = 0.045f) else Color.Black.copy(alpha = 0.055f)

    val metaText = if (isDark) firMetaDark else firMetaLight
    val readTicks = firReadTick

    // Arguments are positional, so their order must match the ChatColors constructor. bubbleText
    // is passed twice because sent and received bubbles share one text color.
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
 * Both when blocks are exhaustive, so a new FirThemeVariant must get a branch here and in
 * chatColorsFor.
 */
private fun colorSchemeFor(variant: FirThemeVariant, darkTheme: Boolean): ColorScheme {
    return when (variant) {
        FirThemeVariant.BLUE -> if (darkTheme) BlueDarkColors else BlueLightColors
        FirThemeVariant.GREEN -> if (darkTheme) GreenDarkColors else GreenLightColors
        FirThemeVariant.VIOLET -> if (darkTheme) VioletDarkColors else VioletLightColors
        FirThemeVariant.CLASSIC -> if (darkTheme) ClassicDarkColors else ClassicLightColors
        // AMOLED ignores darkTheme and is always the dark scheme.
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
    val colorScheme = when {
        // Dynamic color needs API 31 or later. On older devices the variant scheme is used even
        // when dynamicColor is true. When dynamic color applies it ignores themeVariant, so AMOLED
        // with darkTheme false gets a light dynamic scheme.
        dynamicColor && Build.VERSION.SDK_INT >= 31 -> {
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        else -> colorSchemeFor(themeVariant, darkTheme)
    }
    // Chat colors always follow themeVariant, even when dynamic color replaces the Material
    // scheme, so bubbles keep the variant palette over wallpaper-derived surfaces.
    CompositionLocalProvider(LocalChatColors provides chatColorsFor(themeVariant, darkTheme)) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
