/*
 * Renders a small, bold, monospace label that shows the entitlement's status. Its color depends on
 * whether that status is active.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.core.ClientLicenseStatus
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityMedium

/**
 * invoke has no operator modifier, so callers must call it by name rather than with call syntax on
 * the instance.
 */
class LicenseStatusLabel(private val entitlement: LocalEntitlement) {
    @Composable
    fun invoke() {
        // The enum constant name is shown as-is, for example ACTIVE. Only ACTIVE gets the emerald
        // color, and every other status gets the medium-severity color.
        Text(
            text = entitlement.status.name,
            color = if (entitlement.status == ClientLicenseStatus.ACTIVE) primaryEmerald else severityMedium,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
