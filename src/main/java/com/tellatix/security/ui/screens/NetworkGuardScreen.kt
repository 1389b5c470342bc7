/*
 * Composable screen with four stacked sections: a back header, a protection switch, fixed legal
 * notes, and a URL test panel. Every value it shows lives in state remembered here. The switch
 * changes only this screen's wording and border color. A scan launches a coroutine that builds
 * BrowserLinkProtection from the current context, calls inspectUrl on the typed text, and writes a
 * flag and a message. The message and its colors come from that flag. All of this state uses
 * remember rather than rememberSaveable, so it resets when the screen leaves composition or the
 * activity is recreated.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.features.BrowserLinkProtection
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityCritical
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * NetworkGuard screen.
 * Shows a protection toggle, compliance notes, and a link inspection panel
 * that flags URLs containing known high-risk keywords.
 */
@Composable
fun NetworkGuardScreen(onBack: () -> Unit) {
    // The toggle's value is read only by the status card below: its border, its two texts and the
    // Switch. Nothing in this screen passes it elsewhere, and it starts at false on every fresh
    // composition.
    var isEnabled by remember { mutableStateOf(false) }

    // Modifier order matters here: the background is drawn before verticalScroll, so it fills the
    // viewport. The padding comes after verticalScroll, so the 16dp inset is part of the content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Navigation is left to the caller; the screen only invokes the supplied callback.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            // Title and subtitle are stacked so the 10dp row spacing applies only between the back
            // icon and this block.
            Column {
                Text(
                    text = "NETWORK GUARD",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Local DNS Phishing & Malicious Domain Blocking",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        // Active Status Card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, if (isEnabled) primaryEmerald.copy(alpha = 0.4f) else Color(0xFF1F2937))
        ) {
            // SpaceBetween, together with the weighted column below, pins the Switch to the right
            // edge.
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column all width left after the Switch. A long
                // description then wraps instead of pushing the Switch out of the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (isEnabled) "Protection Active" else "Protection Disabled",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Both lines of text swap with isEnabled, so turning the switch rewrites the
                    // card copy in the same recomposition.
                    Text(
                        text = if (isEnabled) "Filtering outgoing DNS requests against known malicious C2 domains." else "Enable to protect against rogue phishing links and ransomware domains.",
                        color = textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Writing isEnabled triggers recomposition of the card, which updates the border
                // alpha color and both texts.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { isEnabled = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = primaryEmerald,
                        checkedTrackColor = surfaceElevated
                    )
                )
            }
        }

        // Compliance & Connection Regulation Board
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, Color(0xFF374151))
        ) {
            // This board is fixed text; it reads no state, so recomposition leaves its content
            // unchanged.
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("COMPLIANCE & CONNECTION REGULATION BOARD", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)
                
                Text("📜 RA 10175 CYBERCRIME PREVENTION ACT (Sec. 4):", color = Color(0xFF8AB4F8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Any acts of illegal access, remote data interception/spoofing (DoS), phishing, and fraudulently dialing malicious DNS addresses (C2) are explicitly punishable under Philippine law.", color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp)

                Text("⚖️ RA 8792 E-COMMERCE ACT:", color = Color(0xFF8AB4F8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("Validates redirects and packets processed by authorized tracking proxies. Tellatix runs entirely on-device, observing packets locally under local privacy standards.", color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp)

                Text("🚫 COMPLIANCE CALIBRATION (MV FILE NO. 2022-001):", color = Color(0xFF8AB4F8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text("When a connection is intercepted, Tellatix serves an educational Document/Awareness page mapping security violations. This keeps legitimate online security workflows active while guaranteeing that the DNS resolution is blocked.", color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }

        // Link Inspection Testing Panel
        var testUrl by remember { mutableStateOf("") }
        // A null value means no scan has finished yet, and the result box stays hidden until the
        // first one completes.
        var testResult by remember { mutableStateOf<String?>(null) }
        // This flag is kept apart from the message only to choose colors. It defaults to false,
        // which selects the emerald style.
        var isBlockedUrl by remember { mutableStateOf(false) }
        // The scope is tied to this composition, so a scan still running when the screen is
        // removed is cancelled and writes no state.
        val scope = rememberCoroutineScope()
        // The context is captured during composition and handed to each new BrowserLinkProtection
        // created on click.
        val context = LocalContext.current

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, Color(0xFF1F2937))
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("LIVE LINK & PHISHING INSPECTION", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text("Test any link or URL to check against real-time phishing and C2 databases.", color = textSecondary, fontSize = 11.sp)

                // Every keystroke replaces testUrl with the raw field text. No trimming or
                // validation happens before the scan.
                OutlinedTextField(
                    value = testUrl,
                    onValueChange = { testUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. http://malicious-phish.com/login", color = textSecondary, fontSize = 12.sp) },
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = primaryEmerald,
                        unfocusedBorderColor = Color(0xFF374151)
                    ),
                    singleLine = true
                )

                // Each click starts an independent coroutine. If several run at once, whichever
                // finishes last decides the message shown.
                Button(
                    onClick = {
                        scope.launch {
                            // A fresh BrowserLinkProtection is built on every click. The text is
                            // passed exactly as typed, including an empty string if the field is
                            // blank.
                            val check = BrowserLinkProtection(context).inspectUrl(testUrl)
                            // Both writes follow inspectUrl with no suspension between them, so
                            // the next recomposition sees the flag and the message together.
                            isBlockedUrl = check.isMalicious
                            // The prefix depends only on isMalicious, and the reason text is
                            // appended either way. For example, a non-malicious result with reason
                            // R displays as the safe tick, "SAFE: " and then R.
                            testResult = if (check.isMalicious) "⚠️ PHISHING / MALICIOUS LINK BLOCKED: ${check.reason}" else "✅ SAFE: ${check.reason}"
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryEmerald, contentColor = backgroundDark)
                ) {
                    Text("SCAN URL", fontWeight = FontWeight.ExtraBold)
                }

                // The box renders only once a message exists. It reuses isBlockedUrl for fill and
                // border: the critical color at 15% alpha when blocked, otherwise emerald at 15%.
                testResult?.let { res ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (isBlockedUrl) severityCritical.copy(alpha = 0.15f) else primaryEmerald.copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, if (isBlockedUrl) severityCritical else primaryEmerald)
                    ) {
                        // The text color follows the same flag as the surrounding border, so the
                        // message and its frame always match.
                        Text(
                            text = res,
                            modifier = Modifier.padding(10.dp),
                            color = if (isBlockedUrl) severityCritical else primaryEmerald,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
