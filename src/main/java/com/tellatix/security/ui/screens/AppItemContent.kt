/*
 * Draws one row of the app scan list from a ScannedItem. The app's icon, name and package name sit
 * on the left, and a risk badge sits on the right. Whether the item is a system app changes both
 * the icon tint and a small tag. The badge text comes from the verdict, while its colour comes
 * only from the risk score, so the two are read from separate fields.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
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
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.severityLow
import com.tellatix.security.ui.theme.severityMedium
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textMuted

/** One app entry: icon, name, package name and a badge with the risk verdict. */
@Composable
internal fun AppItemContent(item: ScannedItem) {
    // SpaceBetween pushes the badge to the right edge, while the weighted left group absorbs the
    // remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In a Row, weight(1f) measures this group after the badge, so long names cannot push the
        // badge out of the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(surfaceElevated, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has a null content description because the app name is shown beside it.
                // System apps get a gray tint and others get primaryEmerald.
                Icon(
                    imageVector = Icons.Default.Android,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (item.isSystemApp) Color(0xFF9CA3AF) else primaryEmerald
                )
            }
            // Taking only 85% of the available width leaves a gap between the text and the badge.
            Column(modifier = Modifier.fillMaxWidth(0.85f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With maxLines = 1 and the default overflow, long names are clipped rather
                    // than wrapped.
                    Text(
                        text = item.appName,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    // The SYS tag repeats the gray-icon cue in text form.
                    if (item.isSystemApp) {
                        Text("SYS", color = textMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    }
                }
                Text(
                    text = item.packageName,
                    color = textMuted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            }
        }
        // The verdict's enum name is shown as-is, so renaming an enum constant changes the
        // on-screen label.
        spanBadge(
            item.riskEvaluation.verdict.name,
            when {
                item.riskEvaluation.riskScore >= 60 -> severityCritical
                item.riskEvaluation.riskScore >= 35 -> severityMedium
                else -> severityLow
            }
        )
    }
}
