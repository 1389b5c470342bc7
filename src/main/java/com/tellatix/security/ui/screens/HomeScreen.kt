/*
 * Apart from an endless animation the start screen holds no state: it shows the entitlement passed
 * in and routes every tap to a callback. One infinite transition moves a float from -1.2 to 2.2
 * along the HomeScreenShineProgress keyframes. The quick scan button reads that float while
 * drawing, to paint a moving highlight over itself. The feature cards all come from HomeEntry,
 * each a full-width surface that calls its own callback.
 */
package com.tellatix.security.ui.screens

import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.textSecondary

/**
 * Start screen: the license plan and status, the quick scan button and one entry per feature
 * screen. Every control only calls its callback; navigation is left to the caller.
 */
@Composable
fun HomeScreen(
    entitlement: LocalEntitlement,
    onStartQuickScan: () -> Unit,
    onOpenCves: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenDeviceSecurity: () -> Unit,
    onOpenNetworkGuard: () -> Unit,
    onOpenLicense: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSecurityAi: () -> Unit
) {
    // A light band sweeps across the scan button; its position is a fraction of the button width.
    val shine by rememberInfiniteTransition(label = "shine").animateFloat(
        initialValue = -1.2f,
        targetValue = 2.2f,
        animationSpec = infiniteRepeatable(keyframes(HomeScreenShineProgress)),
        label = "shineProgress"
    )

    // The column scrolls with the padding inside the scrolled content, so the header, plan card,
    // button and seven entries stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            Text("TELLATIX SECURITY", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("On-Device Threat Protection", color = textSecondary, fontSize = 12.sp)
        }

        // License plan and status
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, Color(0xFF1F2937))
        ) {
            Row(
                modifier = Modifier.padding(18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the plan text take all the width the status label leaves, so the
                // label stays at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Plan", color = textSecondary, fontSize = 12.sp)
                    // Underscores in the plan code become spaces, so "A_B" shows as "A B"; the
                    // default FREE is shown unchanged.
                    Text(entitlement.planCode.replace("_", " "), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                }
                // The status label is a LicenseStatusLabel built over the entitlement and invoked
                // at once in this row.
                LicenseStatusLabel(entitlement).invoke()
            }
        }

        // shine is read only inside the draw lambda, so animation frames redraw the button without
        // recomposing HomeScreen.
        Button(
            onClick = onStartQuickScan,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .drawWithContent {
                    // Drawing the content first puts the band on top of the button instead of
                    // under it.
                    drawContent()
                    // The band spans 0.6 of the width along a diagonal centred at shine times the
                    // width: with shine 0.5 on a 300 px button it runs from x 60 to x 240 and is
                    // brightest at its midpoint. At -1.2 its end lies at -0.9 widths, and at 2.2
                    // its start lies at 1.9 widths. The clamped transparent end colours keep the
                    // rest clear, so each cycle starts and ends with no band visible.
                    drawRect(
                        Brush.linearGradient(
                            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.25f), Color.Transparent),
                            start = Offset(size.width * (shine - 0.3f), 0f),
                            end = Offset(size.width * (shine + 0.3f), size.height)
                        )
                    )
                },
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryEmerald, contentColor = backgroundDark)
        ) {
            Icon(Icons.Default.Shield, null, modifier = Modifier.size(20.dp))
            Text("QUICK SCAN", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
        }

        Text("SECURITY TOOLS", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // Entries appear in this order, each passing its callback on unchanged; a new screen needs
        // a new callback parameter and a line here.
        HomeEntry(Icons.Default.BugReport, "CVE Center", onOpenCves)
        HomeEntry(Icons.Default.Visibility, "Privacy Center", onOpenPrivacy)
        HomeEntry(Icons.Default.PhoneAndroid, "Device Security", onOpenDeviceSecurity)
        HomeEntry(Icons.Default.Wifi, "Network Guard", onOpenNetworkGuard)
        HomeEntry(Icons.Default.SmartToy, "Security AI", onOpenSecurityAi)
        HomeEntry(Icons.Default.VpnKey, "License", onOpenLicense)
        HomeEntry(Icons.Default.Settings, "Settings & System", onOpenSettings)
    }
}

/** One tappable card that opens a feature screen. */
@Composable
private fun HomeEntry(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Surface with onClick makes the whole card the tap target; all entries share the cyan icon
    // tint and the white bold label.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = surfaceDark,
        border = BorderStroke(1.dp, Color(0xFF1F2937))
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = accentCyan)
            Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
