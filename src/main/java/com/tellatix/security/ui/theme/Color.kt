package com.tellatix.security.ui.theme

import androidx.compose.ui.graphics.Color

val BackgroundDark = Color(0xFF0A0F18)
val SurfaceDark = Color(0xFF111827)
val SurfaceElevated = Color(0xFF1F2937)

val PrimaryEmerald = Color(0xFF10B981)
val PrimaryHover = Color(0xFF059669)

val AccentCyan = Color(0xFF06B6D4)
val AccentBlue = Color(0xFF3B82F6)

/**
 * Same value as PrimaryEmerald; change both together if low severity should keep matching the
 * primary accent.
 */
val SeverityLow = Color(0xFF10B981)
val SeverityMedium = Color(0xFFF59E0B)
val SeverityHigh = Color(0xFFEF4444)
val SeverityCritical = Color(0xFFDC2626)

val TextPrimary = Color(0xFFF9FAFB)
val TextSecondary = Color(0xFF9CA3AF)
val TextMuted = Color(0xFF6B7280)

// Lower-case names the screens import; each is the same colour as its capitalised original. Their
// getters need their own JVM names, as getX() is already taken by the capitalised X.
@get:JvmName("backgroundDarkAlias") val backgroundDark = BackgroundDark
@get:JvmName("surfaceDarkAlias") val surfaceDark = SurfaceDark
@get:JvmName("surfaceElevatedAlias") val surfaceElevated = SurfaceElevated
@get:JvmName("primaryEmeraldAlias") val primaryEmerald = PrimaryEmerald
@get:JvmName("accentCyanAlias") val accentCyan = AccentCyan
@get:JvmName("severityLowAlias") val severityLow = SeverityLow
@get:JvmName("severityMediumAlias") val severityMedium = SeverityMedium
@get:JvmName("severityHighAlias") val severityHigh = SeverityHigh
@get:JvmName("severityCriticalAlias") val severityCritical = SeverityCritical
@get:JvmName("textSecondaryAlias") val textSecondary = TextSecondary
@get:JvmName("textMutedAlias") val textMuted = TextMuted
