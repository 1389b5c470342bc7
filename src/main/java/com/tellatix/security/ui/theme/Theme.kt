/*
 * Wraps composable content in Material 3 theming with one fixed dark colour scheme built from the
 * palette constants, so the result does not depend on any system light or dark setting.
 */
package com.tellatix.security.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Text and icons on primary and secondary colours use the background colour, and any role not
 * named here keeps the darkColorScheme default.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = PrimaryEmerald,
    onPrimary = BackgroundDark,
    secondary = AccentCyan,
    onSecondary = BackgroundDark,
    tertiary = AccentBlue,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    error = SeverityHigh
)

@Composable
fun TellatixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
