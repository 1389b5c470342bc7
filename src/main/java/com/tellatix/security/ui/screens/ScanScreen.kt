/*
 * Renders one ScanProgress snapshot as a scrolling page: a header, a card with the percentage, a
 * bar, the current step and counters, the threats found so far, and the quick-scan button. The
 * screen keeps no state of its own apart from the scroll position. Every value comes from
 * scanProgress, so the caller updates the view by passing a new snapshot. The one action, the
 * button, goes straight to onStartQuickScan.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.engine.ScanProgress
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textMuted
import com.tellatix.security.ui.theme.textSecondary

/**
 * Live view of a running scan: the current step, counts, a percentage bar and the threats found
 * so far. The button starts a new quick scan.
 */
@Composable
fun ScanScreen(scanProgress: ScanProgress, onStartQuickScan: () -> Unit) {
    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // moves with it, while the background fills the whole viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            Text("SECURITY SCAN", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Multi-Layer Hash, YARA & Heuristic Analysis", color = textSecondary, fontSize = 12.sp)
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.4f))
        ) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The number is printed unclamped, while the bar below clamps it, so a value of
                // 120 reads "120%" over a full bar.
                Text("${scanProgress.percentage}%", color = primaryEmerald, fontSize = 32.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                // The lambda form of progress is read when drawing; coerceIn keeps the fraction
                // within 0..1, so 45 becomes 0.45 and -5 becomes 0.
                LinearProgressIndicator(
                    progress = { scanProgress.percentage.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = primaryEmerald,
                    trackColor = surfaceElevated
                )
                // maxLines = 1 keeps a long step name on a single line, so the counters below do
                // not move as the step text changes.
                Text(scanProgress.currentStep, color = Color.White, fontSize = 13.sp, maxLines = 1)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Both counters are printed as they stand, for example "Scanned: 12/40".
                    Text("Scanned: ${scanProgress.itemsScanned}/${scanProgress.totalItems}", color = accentCyan, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // Switches to severityCritical as soon as threatsDetected is above zero and
                    // uses primaryEmerald at zero.
                    Text(
                        "Threats: ${scanProgress.threatsDetected}",
                        color = if (scanProgress.threatsDetected > 0) severityCritical else primaryEmerald,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // The section, heading included, appears only once detectedThreats has an entry; the
        // separate threatsDetected count plays no part in this choice.
        if (scanProgress.detectedThreats.isNotEmpty()) {
            Text("THREATS DETECTED SO FAR", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // A plain forEach inside a scrolling Column rather than a lazy list, so every detected
            // threat is composed at once.
            scanProgress.detectedThreats.forEach { threat ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // weight(1f) gives the names the width left after the badge is measured, which
                    // keeps the badge at its full size on the right.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(threat.appName, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(threat.packageName, color = textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    }
                    // The badge shows the verdict enum constant's name and uses the critical
                    // colour whatever the verdict is.
                    spanBadge(threat.riskEvaluation.securityVerdict.name, severityCritical)
                }
            }
        }

        // The button is enabled at all times, including while a scan is running; what a second
        // press does is up to onStartQuickScan.
        Button(
            onClick = onStartQuickScan,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryEmerald, contentColor = backgroundDark)
        ) {
            Text("Quick Scan", fontWeight = FontWeight.ExtraBold)
        }
    }
}
