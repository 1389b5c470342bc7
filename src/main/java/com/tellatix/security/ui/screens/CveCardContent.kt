/*
 * Renders the body of one CVE card: a header row with the ID and a CVSS badge, then the title, the
 * description, a divider, a footer row and an animated details section. The caller owns isExpanded
 * and this composable only reads it. The flag sets the description to two lines or to no limit,
 * and it shows or hides the details.
 */
package com.tellatix.security.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.severityMedium
import com.tellatix.security.ui.theme.textMuted
import com.tellatix.security.ui.theme.textSecondary

@Composable
internal fun CveCardContent(
    cve: CveEntity,
    isExpanded: Boolean
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header: CVE ID and Score
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween puts the ID at the left edge and the badge at the right. Monospace
            // keeps the ID characters evenly spaced.
            Text(
                text = cve.cveId,
                color = accentCyan,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The badge colour depends only on the numeric score, not on the severity text. A
            // score of 8.5 gets severityCritical, while 8.4 gets severityMedium.
            spanBadge(
                "CVSS ${cve.cvssScore} • ${cve.severity}",
                if (cve.cvssScore >= 8.5) severityCritical else severityMedium
            )
        }

        // Title
        Text(
            text = cve.title,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )

        // Description (Clamped if not expanded)
        Text(
            text = cve.description,
            color = textSecondary,
            fontSize = 12.sp,
            maxLines = if (isExpanded) Int.MAX_VALUE else 2
        )

        // The vertical padding adds to the column's 6.dp spacing on both sides of the divider.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = Color(0xFF1F2937)
        )

        // Footer info row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This row mirrors the header layout, with affected versions on the left and the date
            // on the right.
            Text(
                text = "Affected: ${cve.affectedVersions}",
                color = textMuted,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
            // The value after the Patch label comes from publishDate.
            Text(
                text = "Patch: ${cve.publishDate}",
                color = primaryEmerald,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // Expandable detailed section
        AnimatedVisibility(visible = isExpanded) {
            // The details are composed only while visible or while animating out. Flipping
            // isExpanded animates them in or out instead of jumping.
            CveExpandedDetails(cve)
        }
    }
}
