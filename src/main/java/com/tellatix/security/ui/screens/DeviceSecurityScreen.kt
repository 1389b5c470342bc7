/*
 * Renders a DeviceSecurityAssessment worked out elsewhere, reading fields only and keeping no
 * state beyond the scroll position. The score card colours the score by band. Each check is a
 * PostureRow whose badge comes from a Boolean that the call site orients so true always means
 * safe, or from null for no badge.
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhoneAndroid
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
import com.tellatix.security.features.DeviceSecurityAssessment
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.severityMedium
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

/** The device posture: the security score and one row per check of the assessment. */
@Composable
fun DeviceSecurityScreen(assessment: DeviceSecurityAssessment, onBack: () -> Unit) {
    // Scroll comes before padding in the chain, so the 16 dp padding scrolls with the content
    // instead of framing it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
            Column {
                Text("DEVICE SECURITY", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("OS Patch, Lock Screen & Integrity Posture", color = textSecondary, fontSize = 12.sp)
            }
        }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = surfaceDark, border = BorderStroke(1.dp, Color(0xFF1F2937))) {
            Row(modifier = Modifier.padding(18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Security Score", color = textSecondary, fontSize = 12.sp)
                    Text(
                        "${assessment.securityScore}/100",
                        color = when {
                            // Bands: 80 and above is emerald, 50 to 79 is medium, and below 50 is
                            // critical, so a score of 79 shows in the medium colour. The score is
                            // not clamped, so a value outside 0 to 100 falls into the top or
                            // bottom band.
                            assessment.securityScore >= 80 -> primaryEmerald
                            assessment.securityScore >= 50 -> severityMedium
                            else -> severityCritical
                        },
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Icon(Icons.Default.PhoneAndroid, null, modifier = Modifier.size(40.dp), tint = primaryEmerald)
            }
        }

        Text("DEVICE CHECKS", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // The Android version is shown as a plain fact with no badge.
        PostureRow("Android Version", assessment.androidVersion, null)
        // Both the suffix and the badge follow isPatchRecent, so an outdated patch reads
        // "(outdated)" with RISK.
        PostureRow("Security Patch", assessment.securityPatch + if (assessment.isPatchRecent) " (recent)" else " (outdated)", assessment.isPatchRecent)
        // Screen lock is safe when enabled, the opposite of the two rows below.
        PostureRow("Screen Lock", if (assessment.isScreenLockEnabled) "ENABLED" else "DISABLED", assessment.isScreenLockEnabled)
        // Enabled developer options or USB debugging count as a risk, so the flag is negated:
        // ENABLED shows RISK and DISABLED shows OK.
        PostureRow("Developer Options", if (assessment.isDeveloperOptionsEnabled) "ENABLED" else "DISABLED", !assessment.isDeveloperOptionsEnabled)
        PostureRow("USB Debugging", if (assessment.isUsbDebuggingEnabled) "ENABLED" else "DISABLED", !assessment.isUsbDebuggingEnabled)
        // The integrity verdict is shown as text only, with no badge whatever its value.
        PostureRow("Integrity", assessment.integrityVerdict, null)
    }
}

/** One check: its name and value, with a badge that says whether the value is safe (none when isSafe is null). */
@Composable
private fun PostureRow(name: String, value: String, isSafe: Boolean?) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = surfaceDark, border = BorderStroke(1.dp, Color(0xFF1F2937))) {
        Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the space the badge leaves, so long values wrap
            // instead of pushing the badge out.
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(value, color = textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // Unsafe values get severityMedium, not the critical colour used for low scores; with
            // isSafe null nothing is drawn at the end.
            if (isSafe != null) spanBadge(if (isSafe) "OK" else "RISK", if (isSafe) primaryEmerald else severityMedium)
        }
    }
}
