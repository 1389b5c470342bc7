/*
 * Renders a scrollable settings page from a LocalEntitlement snapshot and hands every user action
 * back to the caller through callbacks, so the screen itself changes no license data. Data flows
 * one way: status, device id, plan code, grace days and key are read from the entitlement on each
 * recomposition, while a typed key goes out through onActivateLicense and an update request
 * through onCheckThreatUpdates. The status card only changes when the caller recomposes this
 * screen with a different entitlement. Four cards stack vertically: license status, key entry,
 * catalog updates, and a tappable card that opens an external profile page with an ACTION_VIEW
 * intent.
 */
package com.tellatix.security.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.core.ClientLicenseStatus
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.severityMedium
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textMuted
import com.tellatix.security.ui.theme.textSecondary

/**
 * The caller owns all state behind this screen. entitlement is only read here. onActivateLicense
 * always receives a trimmed, non-blank key. onCheckThreatUpdates takes no arguments and is invoked
 * once for each tap on the update button.
 */
@Composable
fun SettingsScreen(
    entitlement: LocalEntitlement,
    onActivateLicense: (String) -> Unit,
    onCheckThreatUpdates: () -> Unit
) {
    // The scroll position is remembered so that recompositions, such as those triggered by each
    // keystroke in the key field, do not jump the page back to the top.
    val scrollState = rememberScrollState()
    // Holds the raw, untrimmed text of the key field. remember keeps it across recompositions, but
    // unlike rememberSaveable it does not keep it across activity recreation, so a rotation
    // empties the field.
    var inputLicenseKey by remember { mutableStateOf("") }
    var isCheckingUpdates by remember { mutableStateOf(false) }

    // Modifier order matters here. background comes before verticalScroll, so the dark fill covers
    // the whole viewport and does not scroll. padding comes after it, so the 16dp inset belongs to
    // the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "SETTINGS & SYSTEM",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        // License Dashboard Card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The badge tests entitlement.status three times, for the fill, the border and the
                // text colour. ACTIVE gets the emerald tint and every other status falls through
                // to severityMedium. A status added to ClientLicenseStatus therefore shows in that
                // colour until this check is changed.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "DEVICE & LICENSE STATUS",
                        color = textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )

                    // License status badge
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (entitlement.status == ClientLicenseStatus.ACTIVE) primaryEmerald.copy(alpha = 0.18f) else severityMedium.copy(alpha = 0.18f),
                        border = BorderStroke(1.dp, (if (entitlement.status == ClientLicenseStatus.ACTIVE) primaryEmerald else severityMedium).copy(alpha = 0.5f))
                    ) {
                        // The label is the enum constant's declared name, so renaming a
                        // ClientLicenseStatus constant changes what the user sees here.
                        Text(
                            text = entitlement.status.name,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = if (entitlement.status == ClientLicenseStatus.ACTIVE) primaryEmerald else severityMedium,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(text = "Device UUID / Installation ID:", color = textMuted, fontSize = 11.sp)
                    // The bound id is printed exactly as stored, in monospace. Text wraps by
                    // default, so a long id breaks across lines instead of being cut off.
                    Text(
                        text = entitlement.boundDeviceId,
                        color = accentCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = Color(0xFF1F2937))

                // SpaceBetween pushes the plan column to the left edge and the grace column to the
                // right. Top alignment keeps both labels on one baseline even if the plan name
                // wraps to two lines.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(text = "License Type:", color = textMuted, fontSize = 11.sp)
                        // Underscores become spaces for display only, so a plan code of PRO_CORP
                        // shows as "PRO CORP", while the stored planCode keeps its underscores.
                        Text(
                            text = entitlement.planCode.replace("_", " "),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                        Text(text = "Grace Days:", color = textMuted, fontSize = 11.sp)
                        // The count is interpolated with a fixed suffix, so a value of 7 renders
                        // as "7 Days" whatever the number is.
                        Text(
                            text = "${entitlement.offlineGraceDaysRemaining} Days",
                            color = primaryEmerald,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(text = "Active License Key:", color = textMuted, fontSize = 11.sp)
                    Text(
                        text = entitlement.licenseKey,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // Activate or Renew License
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, Color(0xFF1F2937))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "MANAGE OR RENEW LICENSE",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = "Enter a new key below to bind or renew a subscription tier (Free, Pro, Enterprise):",
                    color = textSecondary,
                    fontSize = 12.sp
                )

                // Every keystroke writes inputLicenseKey, which recomposes this card and
                // recomputes the enabled flag of both buttons below. singleLine stops the Enter
                // key from inserting a newline into the key.
                OutlinedTextField(
                    value = inputLicenseKey,
                    onValueChange = { inputLicenseKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. ENT-FULL-WHEEL-PLT / PRO-CORP / FREE-TIER", color = Color.Gray, fontSize = 12.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = primaryEmerald,
                        unfocusedBorderColor = Color(0xFF374151)
                    )
                )

                // Only the activate button carries weight(1f). RENEW is measured at its own width
                // first, and ACTIVATE then takes whatever width is left in the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The isNotBlank guard repeats the enabled condition so a click can never
                    // forward a blank key. The key is trimmed before sending, so "  PRO-CORP "
                    // arrives as "PRO-CORP". Clearing the field afterwards empties the text and
                    // disables both buttons again until new text is typed.
                    Button(
                        onClick = {
                            if (inputLicenseKey.isNotBlank()) {
                                onActivateLicense(inputLicenseKey.trim())
                                inputLicenseKey = ""
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = inputLicenseKey.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primaryEmerald,
                            contentColor = backgroundDark
                        )
                    ) {
                        Text("ACTIVATE KEY", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }

                    // RENEW runs the same guard, trim and clear as ACTIVATE and calls the same
                    // callback. The caller therefore cannot tell which of the two buttons was
                    // pressed.
                    OutlinedButton(
                        onClick = {
                            if (inputLicenseKey.isNotBlank()) {
                                onActivateLicense(inputLicenseKey.trim())
                                inputLicenseKey = ""
                            }
                        },
                        enabled = inputLicenseKey.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = accentCyan),
                        border = BorderStroke(1.dp, accentCyan.copy(alpha = 0.5f))
                    ) {
                        Text("RENEW", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                }
            }
        }

        // Threats Catalog Controls
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, Color(0xFF1F2937))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "THREAT CATALOG UPDATES",
                    color = textSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )

                Text(
                    text = "Definitions Manifest: v2026091601",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "Live feeds are refreshed from national vulnerability sources and threat vault over secure TLS.",
                    color = textSecondary,
                    fontSize = 11.sp
                )

                // The click handler calls onCheckThreatUpdates directly on the main thread, so
                // work that takes time has to be moved off that thread by the caller. The button
                // is never disabled, so each extra tap produces another call.
                Button(
                    onClick = {
                        isCheckingUpdates = true
                        onCheckThreatUpdates()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = surfaceElevated,
                        contentColor = primaryEmerald
                    )
                ) {
                    Text("CHECK UPDATE CENTER", fontWeight = FontWeight.Bold, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }

        // Facebook owner profile connection card
        val context = LocalContext.current
        // LocalContext is read in the composable body rather than inside the clickable lambda,
        // because composition locals can only be read during composition. clip comes before
        // clickable so the press ripple is bounded by the rounded corners instead of a rectangle.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // A new ACTION_VIEW intent is built on every tap. The system resolves it to
                    // whichever installed app handles this web address, such as a browser.
                    val fbIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/sample.developer.page")
                    )
                    // The activity is started from the composition's context, so the opened page
                    // sits on top of this screen's task.
                    context.startActivity(fbIntent)
                },
            shape = RoundedCornerShape(14.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, Color(0xFF374151))
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The modifiers run size, then clip, then background, so the fill is painted only
                // inside the 40dp circle. Putting background before clip would paint a square.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(surfaceDark),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "f",
                        color = Color(0xFF1877F2),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                // The second line repeats the address passed to the intent above. Changing the
                // link means editing both strings.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Connect with Developers",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "facebook.com/sample.developer.page",
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }

        // The spacer adds 16dp below the last card. Together with the 16dp spacedBy gap before it
        // and the 16dp content padding after it, the page ends with 48dp of space beneath the link
        // card when scrolled to the bottom.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
