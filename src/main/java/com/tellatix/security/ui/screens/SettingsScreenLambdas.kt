/*
 * Small fixed pieces of the settings screen: the hint for the license key field, three monospace
 * button labels, and an empty box that reserves room for the footer logo. None of them takes
 * parameters or holds state, so each draws the same thing wherever it is placed.
 */
package com.tellatix.security.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.ui.theme.surfaceElevated

// Bodies of ComposableSingletonsSettingsScreen's lambdas.

/** Placeholder of the license key field. */
@Composable
internal fun LicenseKeyPlaceholder() {
    // Fixed gray text that only shows example formats; it plays no part in checking what is typed.
    Text("e.g. ENT-FULL-WHEEL-PLT / PRO-CORP / FREE-TIER", color = Color.Gray, fontSize = 12.sp)
}

@Composable
internal fun ActivateKeyButtonLabel() {
    // This label and RenewButtonLabel share bold monospace text at 12 sp, so the two buttons look
    // alike.
    Text("ACTIVATE KEY", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
internal fun RenewButtonLabel() {
    Text("RENEW", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
internal fun CheckUpdatesButtonLabel() {
    Text("CHECK UPDATE CENTER", fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/** Plain placeholder where the footer logo goes. */
@Composable
internal fun FooterLogoPlaceholder() {
    // Padding comes before size, so the box takes 136 by 52 dp of layout with a 120 by 36 dp
    // filled area centred inside it.
    Box(modifier = Modifier.padding(8.dp).size(width = 120.dp, height = 36.dp).background(surfaceElevated, RoundedCornerShape(6.dp)))
}
