package ro.lorrevel.messenger.ui.theme

import androidx.compose.material3.Typography

/** Material 3 type scale used by FirTheme. */
val Typography = Typography()
