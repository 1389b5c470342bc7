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
