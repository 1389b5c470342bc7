/*
 * Renders one scanned item as a card body: the name, an optional threat label, a verdict badge,
 * the package name, risk and confidence figures, an explanation, the evidence and action buttons.
 * The item and colour come in through the constructor and are only read, and Content() draws from
 * them on each composition. User actions leave the row only through the two callbacks: quarantine
 * gets the whole ScannedItem, and uninstall gets just its package name. The quarantine button
 * appears only when both a file path and a quarantine callback exist.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.ui.theme.AccentCyan
import com.tellatix.security.ui.theme.SeverityCritical
import com.tellatix.security.ui.theme.SurfaceElevated
import com.tellatix.security.ui.theme.TextMuted
import com.tellatix.security.ui.theme.TextSecondary

/**
 * Holds no state of its own; the caller supplies the item, the badge colour and the callbacks, and
 * must call Content() from a composable context.
 */
class ThreatRowContent(
    private val threat: ScannedItem,
    private val verdictColor: Color,
    private val onQuarantineFile: ((ScannedItem) -> Unit)?,
    private val onUninstallApp: (String) -> Unit
) {
    @Composable
    fun Content() {
        // Sections stack top to bottom with 8 dp gaps, and spacedBy only places gaps between
        // emitted children, so a skipped optional section leaves no empty slot.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Top Line: Name and Status
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the name column take all the width left after the badge, so a
                // long name wraps instead of pushing the badge off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = threat.appName, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // isNullOrBlank hides the threat line when the name is null, empty or only
                    // whitespace.
                    if (!threat.riskEvaluation.primaryThreatName.isNullOrBlank()) {
                        Text("Threat: ${threat.riskEvaluation.primaryThreatName}", color = SeverityCritical, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The badge text is the verdict's name, tinted with the colour passed in.
                spanBadge(threat.riskEvaluation.securityVerdict.name, verdictColor)
            }

            // Subtitle: Package
            Text(text = threat.packageName, color = TextMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)

            // Risk Analysis Output
            Text(
                text = "Risk Score: ${threat.riskEvaluation.riskScore}/100 • Confidence: ${threat.riskEvaluation.confidenceScore}%",
                color = AccentCyan,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )

            // A blank explanation is skipped entirely rather than drawn as an empty line.
            if (threat.riskEvaluation.explanation.isNotBlank()) {
                Text(text = threat.riskEvaluation.explanation, color = TextSecondary, fontSize = 11.sp)
            }

            // The evidence box is drawn only for a non-empty list, and each entry becomes one
            // bullet line in list order.
            if (threat.riskEvaluation.evidenceList.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF18181B), RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text("EVIDENCE DETECTED:", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    threat.riskEvaluation.evidenceList.forEach { ev ->
                        Text("• $ev", color = Color(0xFFFCA5A5), fontSize = 11.sp)
                    }
                }
            }

            // Interactive Controls
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Quarantine the file on disk, only when there is one
                if (threat.filePath != null && onQuarantineFile != null) {
                    // Both buttons weigh 1f, so when quarantine is shown each takes half the row;
                    // without it, uninstall fills the row.
                    Button(
                        onClick = { onQuarantineFile(threat) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = SurfaceElevated, contentColor = AccentCyan)
                    ) {
                        quarantineLabel()
                    }
                }

                // Uninstall Package
                Button(
                    onClick = { onUninstallApp(threat.packageName) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SeverityCritical)
                ) {
                    // Uninstall passes only the package name, so its handler never sees the file
                    // path.
                    uninstallLabel()
                }
            }
        }
    }
}
