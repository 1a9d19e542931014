package com.pelvotra.app.ui.theme

/**
 * The colours of Color.kt under the names the screens use. They live in their own file because a
 * getter like getInk() would clash with Ink's in the same file class.
 */
val background = Background
val surfaceWhite = SurfaceWhite
val softBackground = SoftBackground
val ink = Ink
val secondaryText = SecondaryText
val tertiaryText = TertiaryText
val accent = Accent
val accentDeep = AccentDeep
val accentSoft = AccentSoft
val danger = Danger
val line = Line
val warningSurface = WarningSurface
val dangerSurface = DangerSurface
