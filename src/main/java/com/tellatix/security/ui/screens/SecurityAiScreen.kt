/*
 * A scrollable Compose screen that lists four fixed security questions as selectable cards and
 * shows a hard-coded answer for the chosen one in a panel beneath them. The only state is the
 * selected question string, held with remember. The answer text is recomputed from that string on
 * every recomposition, so a radio tap both re-highlights the cards and swaps the panel text in one
 * pass. The screen never navigates on its own: the back arrow hands control to the caller through
 * onBack.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textSecondary

/**
 * onBack is the only input from outside; the caller decides what leaving the screen means.
 */
@Composable
fun SecurityAiScreen(onBack: () -> Unit) {
    // Remembered so the scroll position survives recomposition; it is attached to the outer
    // column's verticalScroll.
    val scroll = rememberScrollState()
    // Order matters here: index 0 is the initial selection, and the answer lookup below matches
    // indexes 0 to 2 explicitly while the fourth entry falls through to the else branch.
    // Reordering or inserting entries changes which answer each question gets.
    val questions = listOf(
        "Why is Accessibility Service abused by mobile banking malware?",
        "What does Display Over Other Apps (Overlay) permission risk?",
        "Why does TELLATIX use Android Keystore instead of collecting device IMEI?",
        "How does the 7-day offline license grace period protect my privacy?"
    )

    // Plain remember keeps the choice across recompositions but not across a configuration change,
    // where it resets to the first question.
    var selectedQuestion by remember { mutableStateOf(questions[0]) }
    // Matching uses string equality against list entries, so it relies on the list rebuilding
    // identical strings each pass. Example: selecting the fourth question matches none of the
    // first three branches and lands in else; any string not in the list would get that same text.
    val answer = when (selectedQuestion) {
        questions[0] -> "Accessibility Service is intended to assist users with disabilities. However, banking Trojans (such as SharkBot and FluBot) abuse it to perform Automated Transfer Attacks (ATS). \n\nBy exploiting Accessibility, a rogue app can:\n1. Read screen contents and steal login PINs or passwords\n2. Intercept 2FA SMS one-time authentication codes\n3. Tap buttons automatically to initiate illicit bank transfers without user interaction."
        questions[1] -> "The SYSTEM_ALERT_WINDOW permission allows an app to render views on top of any active screen. \n\nMalicious apps exploit this to perform 'Overlay Attacks': when you open your legitimate banking or social app, the malware renders an identical fake login window on top to capture your credentials, then dismisses itself."
        questions[2] -> "Collecting hardware IMEI or MAC addresses compromises user privacy and is restricted on modern Android. \n\nInstead, TELLATIX generates an asymmetric elliptic curve keypair (ECDSA P-256) inside the hardware-backed Android Keystore. The private key remains permanently inside your phone's secure hardware enclave (TEE/StrongBox), allowing unbreakable 1-device verification with zero surveillance risk."
        else -> "TELLATIX checks in with the TELLATIX Cloudflare licensing authority once every 24 hours when connected to the internet. If your device is offline (traveling, no signal), your full antivirus protection continues uninterrupted for up to 7 days without disabling local features."
    }

    // The background comes before verticalScroll, so it fills the visible area. Padding comes
    // after, so the 16dp inset belongs to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The button only calls onBack; popping the screen is left to the caller.
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
            Column {
                Text(
                    text = "SECURITY AI ADVISOR",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
                Text(
                    text = "Evidence-Grounded Threat Reasoning",
                    fontSize = 12.sp,
                    color = textSecondary
                )
            }
        }

        Text(
            text = "SELECT SECURITY TOPIC",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = textSecondary,
            fontFamily = FontFamily.Monospace
        )

        // Each card's colour, border, weight and radio state all test selectedQuestion == q. Two
        // identical strings in the list would therefore highlight together.
        questions.forEach { q ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (selectedQuestion == q) primaryEmerald.copy(alpha = 0.15f) else surfaceDark,
                border = BorderStroke(1.dp, if (selectedQuestion == q) primaryEmerald else Color(0xFF1F2937))
            ) {
                // SpaceBetween, with the text given weight(1f), pins the radio button to the right
                // edge and lets a long question wrap instead of pushing the button off the row.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = q,
                        fontSize = 13.sp,
                        color = Color.White,
                        fontWeight = if (selectedQuestion == q) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.weight(1f)
                    )
                    // Only the radio button changes the selection, because the surrounding Surface
                    // has no click handler. Tapping elsewhere on a card does nothing.
                    RadioButton(
                        selected = selectedQuestion == q,
                        onClick = { selectedQuestion = q },
                        colors = RadioButtonDefaults.colors(selectedColor = primaryEmerald)
                    )
                }
            }
        }

        // The panel always shows the answer for the current selection, since answer is derived
        // fresh whenever selectedQuestion changes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, Color(0xFF374151))
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.SmartToy, null, tint = accentCyan, modifier = Modifier.size(20.dp))
                    Text(
                        text = "Security Analysis Breakdown",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                // The answer strings embed \n\n and numbered lines, which render as paragraph
                // breaks and a visual list inside this single Text. The 20sp line height spaces
                // those lines apart.
                Text(
                    text = answer,
                    fontSize = 13.sp,
                    color = Color(0xFFE5E7EB),
                    lineHeight = 20.sp
                )
            }
        }
    }
}
