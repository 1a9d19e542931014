/*
 * Wraps Compose UI in a Material 3 theme built from the palette in Color.kt and a fixed sans-serif
 * type scale. Only a light color scheme is built, so the colors stay the same whatever the system
 * dark-mode setting is. Components inside the content read these values through
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.pelvotra.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not set here, such as tertiary or onError, keep the defaults from lightColorScheme. Every
 * on* color contrasts with its base: white text on the accents, Ink on light surfaces.
 */
private val colorScheme = lightColorScheme(
    primary = AccentDeep,
    onPrimary = SurfaceWhite,
    secondary = Accent,
    onSecondary = SurfaceWhite,
    background = Background,
    onBackground = Ink,
    surface = SurfaceWhite,
    onSurface = Ink,
    surfaceVariant = SoftBackground,
    onSurfaceVariant = SecondaryText,
    error = Danger,
    outline = Line
)

/**
 * Styles not listed, such as displayLarge or bodySmall, fall back to the Material defaults.
 * titleMedium and bodyLarge share a size and differ only in weight and line height.
 */
private val typography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.SansSerif),
    headlineMedium = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
    titleLarge = TextStyle(fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    titleMedium = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif),
    bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif),
    labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.SansSerif)
)

/**
 * Wrap each screen's root in this so the scheme and type scale reach its content; anything
 * composed outside it gets the Material defaults.
 */
@Composable
fun PelvotraTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
