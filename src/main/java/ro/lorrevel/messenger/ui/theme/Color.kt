package ro.lorrevel.messenger.ui.theme

import androidx.compose.ui.graphics.Color

// ── FIR BLUE theme ───────────────────────────────────────────────
val FirBlue = Color(0xFF4F6BFF)           // Primary accent
val FirBlueDark = Color(0xFF3450DB)       // Darker shade
val FirBlueLight = Color(0xFFDCE3FF)
val FirTeal = Color(0xFF00BFA5)
val FirBackgroundLight = Color(0xFFF7F8FC) // Chat background
/**
 * Blue, Green and Violet all use this same white for light surfaces; their tint lives in
 * backgrounds and bubbles.
 */
val FirSurfaceLight = Color(0xFFFFFFFF)   // Cards / surfaces
val FirBubbleReceivedLight = Color(0xFFEFF1F8) // Received bubble
val FirBackgroundDark = Color(0xFF0E1116) // Chat background
val FirSurfaceDark = Color(0xFF1A1E26)    // Surfaces
val FirBubbleReceivedDark = Color(0xFF232833) // Received bubble
val FirErrorRed = Color(0xFFE5484D)
val FirGreen = Color(0xFF1FAF6B)

// ── FIR GREEN theme ──────────────────────────────────────────────
val FirGreenDark = Color(0xFF14804E)
val FirGreenLight = Color(0xFFCFF3E1)
val FirGreenSecondary = Color(0xFF00A896)
val FirGreenBackgroundLight = Color(0xFFF5FBF8) // Chat background (Green tint)
val FirGreenSurfaceLight = Color(0xFFFFFFFF) // Cards / surfaces
val FirGreenBubbleReceivedLight = Color(0xFFEAF7F0) // Received bubble
val FirGreenBackgroundDark = Color(0xFF0D1512) // Chat background (Dark Green tint)
val FirGreenSurfaceDark = Color(0xFF16211C)    // Surfaces (Dark Green tint)
val FirGreenBubbleReceivedDark = Color(0xFF1E2B24) // Received bubble (Dark Green tint)

// ── FIR VIOLET theme ─────────────────────────────────────────────
val FirViolet = Color(0xFF7C5CFC)          // Primary accent (violet)
val FirVioletDark = Color(0xFF5B3FD1)      // Dark shade
val FirVioletLight = Color(0xFFE6DEFF)
val FirVioletSecondary = Color(0xFFFF6FA5)
val FirVioletBackgroundLight = Color(0xFFFAF8FF) // Chat background (Violet tint)
val FirVioletSurfaceLight = Color(0xFFFFFFFF)    // Cards / surfaces
val FirVioletBubbleReceivedLight = Color(0xFFF0ECFF) // Received bubble
val FirVioletBackgroundDark = Color(0xFF120E1A) // Chat background (Violet tint)
val FirVioletSurfaceDark = Color(0xFF1C1626)    // Surfaces (Violet tint)
val FirVioletBubbleReceivedDark = Color(0xFF271F35) // Received bubble (Violet tint)

// ── FIR CLASSIC theme ────────────────────────────────────────────
val FirClassic = Color(0xFF008069)
val FirClassicBright = Color(0xFF00A884)
val FirClassicLight = Color(0xFFD9FDD3)
val FirClassicDark = Color(0xFF005C4B)
val FirClassicBackgroundLight = Color(0xFFFFFFFF)
val FirClassicBackgroundDark = Color(0xFF111B21)
/**
 * Same value as FirClassicBackgroundDark, so in dark Classic surfaces don't stand apart from the
 * background.
 */
val FirClassicSurfaceDark = Color(0xFF111B21)
val FirClassicBubbleReceivedDark = Color(0xFF202C33)

// ── FIR AMOLED theme (Pure Black) ────────────────────────────────
val FirAmoledBlack = Color(0xFF000000)          // Pure black background
val FirAmoledSurface = Color(0xFF0C0C0C)       // Surface
val FirAmoledBubbleReceived = Color(0xFF1A1A1A) // Received bubble


val FirMetaLight = Color(0xFF667781)
val FirMetaDark = Color(0xFF8696A0)


// ── Common colors ──
val FirReadTick = Color(0xFF53BDEB)       // Read-receipt tick
/**
 * Eight entries, so a valid index runs 0..7, and the first two repeat FirBlue and FirTeal. Adding
 * or reordering entries changes which color an existing index picks.
 */
val AvatarPalette = listOf(
    Color(0xFF4F6BFF),
    Color(0xFF00BFA5),
    Color(0xFFFF7A59),
    Color(0xFF9C6BFF),
    Color(0xFFFF5C93),
    Color(0xFF2FB675),
    Color(0xFFFFB020),
    Color(0xFF5AB8E4),
)
