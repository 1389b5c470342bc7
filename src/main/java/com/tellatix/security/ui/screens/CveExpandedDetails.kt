/*
 * Draws the extra rows of an opened card from one CveEntity; it holds no state, and the calling
 * card decides whether it appears.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textMuted

/** The part of a CVE card shown only when expanded: its severity and the mitigation advice. */
@Composable
internal fun CveExpandedDetails(cve: CveEntity) {
    // Modifier order matters: the top padding lies outside the rounded background and the 10 dp
    // padding inside it, so swapping them would move the gap into the tinted box.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .background(surfaceElevated, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Severity is printed as stored, with no colour mapping; the mitigation text below wraps
        // with no line limit.
        Text("SEVERITY: ${cve.severity}", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text("MITIGATION:", color = textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(cve.mitigation, color = Color.White, fontSize = 12.sp)
    }
}
