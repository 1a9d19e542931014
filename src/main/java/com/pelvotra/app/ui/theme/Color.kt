/*
 * Holds the app's palette as top-level Compose colors, all fully opaque ARGB values. Theme.kt maps
 * some of them into the Material scheme.
 */
package com.pelvotra.app.ui.theme

import androidx.compose.ui.graphics.Color

val Background = Color(0xFFF3F5FA)
val SurfaceWhite = Color(0xFFFFFFFF)
val SoftBackground = Color(0xFFF0F3F8)
val Ink = Color(0xFF141824)
val SecondaryText = Color(0xFF64708A)
val TertiaryText = Color(0xFF98A2B3)
val Accent = Color(0xFF4C8DFF)
val AccentDeep = Color(0xFF2F6BFF)
val AccentSoft = Color(0xFFEAF1FF)
/**
 * Theme.kt does not map TrustGreen or any of the surface tints below into the color scheme.
 */
val TrustGreen = Color(0xFF12B76A)
val Danger = Color(0xFFF04438)
val Line = Color(0xFFE8ECF3)
val WarningSurface = Color(0xFFFFF8E6)
val TrustSurface = Color(0xFFEAF5EF)
val DangerSurface = Color(0xFFFDECEC)
