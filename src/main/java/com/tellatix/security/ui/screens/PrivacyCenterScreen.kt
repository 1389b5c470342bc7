/*
 * Renders a read-only privacy dashboard from a PrivacyReport: a header with a back button, a score
 * card, then one card per sensitive capability. PrivacyCenterScreen pulls each category's totals
 * and app names out of the report and hands them to SensorCard, which lays out the icon, name,
 * risk badge, count and app list. Apart from scroll position, no state is held here, and going
 * back is left to the caller through onBack.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.features.PrivacyReport
import com.tellatix.security.ui.theme.AccentCyan
import com.tellatix.security.ui.theme.BackgroundDark
import com.tellatix.security.ui.theme.PrimaryEmerald
import com.tellatix.security.ui.theme.SeverityCritical
import com.tellatix.security.ui.theme.SeverityHigh
import com.tellatix.security.ui.theme.SeverityMedium
import com.tellatix.security.ui.theme.SurfaceDark
import com.tellatix.security.ui.theme.TextMuted
import com.tellatix.security.ui.theme.TextSecondary

/**
 * Top-level screen; it recomposes whenever a new report instance is passed in, since every
 * displayed value is read straight from it.
 */
@Composable
fun PrivacyCenterScreen(report: PrivacyReport, onBack: () -> Unit) {
    // Remembered so the scroll offset survives recomposition instead of snapping back to the top.
    val scroll = rememberScrollState()
    // Modifier order matters: background comes before verticalScroll so it fills the viewport,
    // while padding comes after it so the 16dp inset belongs to the scrolled content and moves
    // with it.
    Column(modifier = Modifier.fillMaxSize().background(BackgroundDark).verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The screen does not navigate itself; tapping only invokes the caller's onBack.
            IconButton(onClick = onBack) { Text("←", color = PrimaryEmerald, fontSize = 20.sp) }
            Column {
                Text("PRIVACY CENTER", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Sensor Audits & Sensitive Permissions", color = TextSecondary, fontSize = 12.sp)
            }
        }

        // Shares its shape, surface colour and 1dp border colour with SensorCard so the score card
        // and sensor cards match.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = SurfaceDark, border = BorderStroke(1.dp, Color(0xFF1F2937))) {
            Row(modifier = Modifier.padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Privacy Score", color = TextSecondary, fontSize = 12.sp)
                    // The colour switches at 80 inclusive: a score of 80 is drawn in
                    // PrimaryEmerald, a score of 79 in SeverityMedium.
                    Text("${report.privacyScore}/100", color = if (report.privacyScore >= 80) PrimaryEmerald else SeverityMedium, fontSize = 32.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                }
                // A null content description marks the icon as decorative, so accessibility
                // services skip it.
                Icon(androidx.compose.material.icons.Icons.Default.Visibility, null, modifier = Modifier.size(40.dp), tint = PrimaryEmerald)
            }
        }

        // The six cards below appear in a fixed order, and each risk label and colour is hardcoded
        // per category rather than taken from the report.
        Text("SENSITIVE SENSOR ACCESS", color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        SensorCard(Icons.Default.AccessibilityNew, "Accessibility Services", report.accessibilityAccess.totalAppsWithAccess, "CRITICAL", SeverityCritical, report.accessibilityAccess.nonSystemAppsWithAccess)
        SensorCard(Icons.Default.Layers, "Display Over Other Apps (Overlay)", report.overlayAccess.totalAppsWithAccess, "HIGH", SeverityHigh, report.overlayAccess.nonSystemAppsWithAccess)
        SensorCard(Icons.Default.Sms, "SMS & Verification OTP", report.smsAccess.totalAppsWithAccess, "HIGH", SeverityHigh, report.smsAccess.nonSystemAppsWithAccess)
        SensorCard(Icons.Default.Mic, "Microphone", report.micAccess.totalAppsWithAccess, "HIGH", SeverityHigh, report.micAccess.nonSystemAppsWithAccess)
        SensorCard(Icons.Default.CameraAlt, "Camera", report.cameraAccess.totalAppsWithAccess, "MODERATE", SeverityMedium, report.cameraAccess.nonSystemAppsWithAccess)
        SensorCard(Icons.Default.LocationOn, "Location Services", report.locationAccess.totalAppsWithAccess, "MODERATE", SeverityMedium, report.locationAccess.nonSystemAppsWithAccess)
    }
}

/**
 * Stateless card; all content comes from its parameters, so the same layout serves every category.
 */
@Composable
fun SensorCard(icon: androidx.compose.ui.graphics.vector.ImageVector, name: String, count: Int, risk: String, riskColor: Color, apps: List<String>) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = SurfaceDark, border = BorderStroke(1.dp, Color(0xFF1F2937))) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // SpaceBetween pushes the icon and name to the start and the badge to the far end of
            // the row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(icon, null, modifier = Modifier.size(18.dp), tint = AccentCyan)
                    Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                spanBadge(risk, riskColor)
            }
            // Shows the count parameter as passed, which the screen takes from
            // totalAppsWithAccess, independently of how many names the apps list holds.
            Text("$count third-party app(s) granted access", color = TextSecondary, fontSize = 11.sp)
            // An empty list omits this line entirely; otherwise names are comma-joined, so ["a",
            // "b"] prints "Apps: a, b", and a list longer than two lines is truncated.
            if (apps.isNotEmpty()) Text("Apps: ${apps.joinToString(", ")}", color = TextMuted, fontSize = 10.sp, maxLines = 2)
        }
    }
}
