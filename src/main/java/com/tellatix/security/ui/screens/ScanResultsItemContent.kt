/*
 * Draws one entry of a lazy scan-results list. It looks up the scanned item by index and picks an
 * accent color from its risk verdict. It then wraps the item's row content in a rounded dark card
 * bordered in that color. The quarantine and uninstall callbacks pass through unchanged to the
 * row.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellatix.security.engine.ScannedItem
import com.tellatix.security.engine.SecurityVerdict
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.severityHigh
import com.tellatix.security.ui.theme.severityMedium
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

class ScanResultsItemContent(
    private val items: List<ScannedItem>,
    private val onQuarantineFile: (ScannedItem) -> Unit,
    private val onUninstallApp: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws, so the list's
        // item count must equal items.size.
        val threat = items[index]
        // This when is an expression with no else branch, so it must list every verdict. LOW_RISK
        // and SAFE share the emerald accent.
        val accent = when (threat.riskEvaluation.securityVerdict) {
            SecurityVerdict.MALICIOUS -> severityCritical
            SecurityVerdict.HIGH_RISK -> severityHigh
            SecurityVerdict.SUSPICIOUS -> severityMedium
            SecurityVerdict.LOW_RISK -> primaryEmerald
            SecurityVerdict.SAFE -> primaryEmerald
            SecurityVerdict.UNKNOWN -> textSecondary
        }
        // The border uses the accent at 45% opacity, so the card edge hints at severity without
        // full saturation.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, accent.copy(alpha = 0.45f))
        ) {
            // A new ThreatRowContent is built on each composition, and its Content is drawn inside
            // the card.
            ThreatRowContent(
                threat = threat,
                verdictColor = accent,
                onQuarantineFile = onQuarantineFile,
                onUninstallApp = onUninstallApp
            ).Content()
        }
    }
}
