/*
 * Renders a scrolling license screen that shows the caller's current entitlement, forwards a typed
 * license key to onActivateKey, and opens a dialog where an eWallet payment reference is entered
 * and posted for verification. All screen state is held in remember-backed values inside
 * LicenseScreen, so it survives recomposition but resets when the screen leaves composition. The
 * dialog's submit button launches submitPaymentReference on the screen's coroutine scope. That
 * function builds a JSON payload, posts it with OkHttp on the IO dispatcher and returns a Result,
 * which the screen turns into a message shown inside the dialog. Key activation itself happens in
 * the caller: this screen only hands over the trimmed key.
 */
package com.tellatix.security.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceDark
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textSecondary
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Stateless toward its inputs: entitlement is only read for display and for the deviceId sent with
 * payments. onActivateKey receives a trimmed, non-blank key. onBack is wired straight to the
 * header arrow.
 */
@Composable
fun LicenseScreen(
    entitlement: LocalEntitlement,
    onActivateKey: (String) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a submission launched from the dialog keeps
    // running when the dialog closes and is cancelled only when the whole screen leaves
    // composition. Its state writes land back on the composition's thread, while the network work
    // switches to IO inside submitPaymentReference.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Scroll position for the outer column only; the dialog creates its own scroll state so the
    // two scroll independently.
    val scrollState = rememberScrollState()
    
    // Raw text from the key field; whitespace is removed only at activation time, and the field is
    // not cleared after activating.
    var inputKey by remember { mutableStateOf("") }
    // Controls whether the Dialog is composed at all. The pay button sets it to true, while the
    // close icon and onDismissRequest set it to false. Because the form fields below live at
    // screen level rather than inside the dialog, closing and reopening the dialog keeps whatever
    // was typed or selected.
    var showPaymentDialog by remember { mutableStateOf(false) }
    
    // Payment submission states
    var selectedWallet by remember { mutableStateOf("GCASH") }
    // Default tier when the dialog first opens. The string must match one of the codes in the plan
    // selector, and it is sent verbatim as planCode, so the amount mapping in
    // submitPaymentReference and the label and price mapping in the selector must agree on these
    // spellings.
    var selectedPlan by remember { mutableStateOf("PRO_YEARLY") }
    // The only required payment field: submission is blocked while it is blank, both in the
    // onClick check and through the button's enabled flag. It is sent untrimmed.
    var refNumber by remember { mutableStateOf("") }
    // Optional. It is sent only when not empty, so a value of spaces only is still included in the
    // payload.
    var senderName by remember { mutableStateOf("") }
    // Optional. It follows the same empty-means-omitted rule as senderName in
    // submitPaymentReference.
    var contactEmail by remember { mutableStateOf("") }
    // Guards against double submission. It is set before the network call and cleared after it.
    // While it is true, the submit button is disabled and shows a spinner instead of its label.
    var isSubmittingPayment by remember { mutableStateOf(false) }
    // Holds either the success text or the failure text. The empty string hides the result panel,
    // and each new submission clears it first so an old result never sits beside a running
    // request.
    var paymentSuccessMessage by remember { mutableStateOf("") }

    // Admin payee account details
    var adminAccountName by remember { mutableStateOf("EXAMPLE PAYEE CORP.") }
    // Shown verbatim in the dialog's payee card next to the account name.
    var adminAccountNumber by remember { mutableStateOf("0900-000-0000") }
    // Shown in the instruction note under the payee card, prefixed with a lightning symbol.
    var adminInstructions by remember { mutableStateOf("Send via GCash/PayMaya/GoTyme. Copy Reference Number and submit below for verification.") }

    LaunchedEffect(Unit) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        }
    }

    // Modifier order matters here. The background sits outside the scroll so it fills the
    // viewport, and the padding comes after verticalScroll so the 16dp inset is part of the
    // scrolled content rather than a fixed frame.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header with back button
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Invokes the caller's onBack with no local cleanup; any in-progress typing or dialog
            // state is simply dropped with the composition.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "LICENSING & DEVICE BINDING",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Fixed tagline; nothing in it is read from the entitlement.
                Text(
                    text = "1 License = 1 Cryptographically Bound Device",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        // Current Active Entitlement Card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = surfaceDark,
            border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.4f))
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "CURRENT ENTITLEMENT",
                        color = textSecondary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    // The status enum's name is shown as is, and the same emerald color is passed
                    // whatever the status value is.
                    spanBadge(entitlement.status.name, primaryEmerald)
                }
                
                // Underscores in the plan code become spaces for display, e.g. PRO_YEARLY is shown
                // as PRO YEARLY; no other formatting is applied.
                Text(
                    text = entitlement.planCode.replace("_", " "),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )
                // The full license key is printed in monospace, unmasked.
                Text(
                    text = "License Key: ${entitlement.licenseKey}",
                    color = accentCyan,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
                
                // Separates the plan and key summary from the detail rows below.
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF1F2937))
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = "Offline Grace Remaining:", color = textSecondary, fontSize = 12.sp)
                    // The day count is interpolated directly with a fixed Days suffix, e.g. 7
                    // becomes 7 Days.
                    Text(
                        text = "${entitlement.offlineGraceDaysRemaining} Days",
                        color = primaryEmerald,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = "Keystore Asymmetric Key:", color = textSecondary, fontSize = 12.sp)
                    // Static label: it is not read from the entitlement or queried from the
                    // keystore.
                    Text(
                        text = "Hardware Enclave (ECDSA-P256)",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = "Bound Device ID / UUID:", color = textSecondary, fontSize = 12.sp)
                    // The same boundDeviceId is what the payment dialog sends as deviceId, so a
                    // payment is tied to the device shown here.
                    Text(
                        text = entitlement.boundDeviceId,
                        color = accentCyan,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }

        // "Buy a New Subscription" Payment Button Card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = surfaceElevated,
            border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "BUY OR RENEW SUBSCRIPTION",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Pay via GCash, PayMaya, GoTyme eWallets",
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                    }
                    Icon(Icons.Filled.CreditCard, contentDescription = null, tint = primaryEmerald)
                }

                // Only opens the dialog; no network call or validation happens until the dialog's
                // submit button is pressed.
                Button(
                    onClick = { showPaymentDialog = true },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryEmerald,
                        contentColor = backgroundDark
                    )
                ) {
                    Text("PAY VIA eWALLET", fontWeight = FontWeight.Bold)
                }
            }
        }

        // Manual Key Activation Card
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
                    text = "ENTER OR CHANGE LICENSE KEY",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                // Free-form single-line input. The placeholder only hints at a format and nothing
                // here enforces it.
                OutlinedTextField(
                    value = inputKey,
                    onValueChange = { inputKey = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("KALSG-PRO-XXXX-XXXX-XXXX", color = textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = primaryEmerald,
                        unfocusedBorderColor = Color(0xFF374151)
                    )
                )

                // Blank or whitespace-only input is ignored silently, with no error shown.
                // Otherwise the key is trimmed before hand-off, e.g. "  ABC-1  " is passed as
                // "ABC-1".
                Button(
                    onClick = {
                        if (inputKey.isNotBlank()) {
                            onActivateKey(inputKey.trim())
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = surfaceElevated,
                        contentColor = primaryEmerald
                    )
                ) {
                    Text("ACTIVATE LICENSE KEY", fontWeight = FontWeight.Bold)
                }
            }
        }

        // --- Payment Verification / Submission Dialog ---
        if (showPaymentDialog) {
            // A back press or an outside tap closes the dialog through the same flag as the close
            // icon. A submission already in flight keeps running on the screen's scope, and its
            // message appears the next time the dialog is opened.
            Dialog(onDismissRequest = { showPaymentDialog = false }) {
                Surface(
                    modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                    shape = RoundedCornerShape(20.dp),
                    color = surfaceDark,
                    border = BorderStroke(1.5.dp, primaryEmerald.copy(alpha = 0.5f))
                ) {
                    // The dialog gets its own remembered scroll state, so the long form scrolls
                    // inside the dialog bounds independently of the page behind it.
                    Column(
                        modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "eWallet PAYMENT PORTAL",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Same effect as onDismissRequest; kept small so it sits in line with
                            // the title.
                            IconButton(onClick = { showPaymentDialog = false }, modifier = Modifier.size(24.dp)) {
                                Icon(Icons.Filled.Close, contentDescription = null, tint = textSecondary)
                            }
                        }

                        // Selector: Wallet Provider
                        Column {
                            Text(text = "SELECT PAYMENT WALLET", color = textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The three wallet codes are both the visible labels and the exact
                                // strings sent as ewalletProvider. Tapping one replaces
                                // selectedWallet, so exactly one is highlighted at a time.
                                listOf("GCASH", "PAYMAYA", "GOTYME").forEach { wallet ->
                                    val isSelected = selectedWallet == wallet
                                    val borderCol = if (isSelected) primaryEmerald else Color(0xFF334155)
                                    val bg = if (isSelected) primaryEmerald.copy(alpha = 0.12f) else Color.Transparent
                                    
                                    // weight(1f) gives each option an equal third of the row width
                                    // regardless of label length.
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable { selectedWallet = wallet },
                                        shape = RoundedCornerShape(8.dp),
                                        color = bg,
                                        border = BorderStroke(1.dp, borderCol)
                                    ) {
                                        Text(
                                            text = wallet,
                                            color = if (isSelected) primaryEmerald else Color.White,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            modifier = Modifier.padding(vertical = 8.dp)
                                        )
                                    }
                                }
                            }
                        }

                        // Admin Wallet Details Card
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = backgroundDark,
                            border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.25f))
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(text = "SEND PAYMENT TO:", color = textSecondary, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                                Text(text = "Name: $adminAccountName", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(text = "Account No: $adminAccountNumber", color = primaryEmerald, fontSize = 13.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Payment Instruction Note
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = backgroundDark,
                            border = BorderStroke(1.dp, Color(0xFF334155))
                        ) {
                            Text(
                                text = "⚡ $adminInstructions",
                                color = Color.White,
                                fontSize = 11.sp,
                                modifier = Modifier.padding(12.dp),
                                lineHeight = 15.sp
                            )
                        }

                        // Selector: Subscription Tier
                        Column {
                            Text(text = "CHOOSE PLAN TYPE", color = textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // These codes drive the highlight, the label and price mappings
                                // below, and the planCode and amount sent on submit.
                                listOf("PRO_TRIAL", "PRO_YEARLY", "ENTERPRISE").forEach { plan ->
                                    val isSel = selectedPlan == plan
                                    val bg = if (isSel) primaryEmerald.copy(alpha = 0.12f) else Color.Transparent
                                    val brCol = if (isSel) primaryEmerald else Color(0xFF334155)
                                    
                                    Surface(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable { selectedPlan = plan },
                                        shape = RoundedCornerShape(8.dp),
                                        color = bg,
                                        border = BorderStroke(1.dp, brCol)
                                    ) {
                                        Column(
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            modifier = Modifier.padding(vertical = 6.dp)
                                        ) {
                                            // The else branch covers ENTERPRISE. Any code added to
                                            // the list above without a branch here would also be
                                            // labelled Enterprise.
                                            val label = when(plan) {
                                                "PRO_TRIAL" -> "14-Day"
                                                "PRO_YEARLY" -> "1-Year"
                                                else -> "Enterprise"
                                            }
                                            // Display strings only. The amount actually sent is
                                            // computed separately in submitPaymentReference:
                                            // PRO_TRIAL shows ₱ 499 and sends 499.00, PRO_YEARLY
                                            // shows ₱ 2,499 and sends 2499.00, ENTERPRISE shows ₱
                                            // 9,999 and sends 9999.00.
                                            val price = when(plan) {
                                                "PRO_TRIAL" -> "₱ 499"
                                                "PRO_YEARLY" -> "₱ 2,499"
                                                else -> "₱ 9,999"
                                            }
                                            Text(text = label, color = if (isSel) primaryEmerald else Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                            Text(text = price, color = textSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                                        }
                                    }
                                }
                            }
                        }

                        // Fill Reference number
                        OutlinedTextField(
                            value = refNumber,
                            onValueChange = { refNumber = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("eWallet Ref Number (Required)", color = textSecondary, fontSize = 10.sp) },
                            placeholder = { Text("e.g. 012345678", color = textSecondary, fontSize = 11.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = primaryEmerald,
                                unfocusedBorderColor = Color(0xFF334155)
                            )
                        )

                        // Fill Sender Name (Optional)
                        OutlinedTextField(
                            value = senderName,
                            onValueChange = { senderName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Customer Name (Optional)", color = textSecondary, fontSize = 10.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = primaryEmerald,
                                unfocusedBorderColor = Color(0xFF334155)
                            )
                        )

                        // Fill Email (Optional)
                        OutlinedTextField(
                            value = contactEmail,
                            onValueChange = { contactEmail = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Contact Email (Optional)", color = textSecondary, fontSize = 10.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = primaryEmerald,
                                unfocusedBorderColor = Color(0xFF334155)
                            )
                        )

                        // Shown whenever a submission has finished, whether it succeeded or
                        // failed; the body text carries whichever message was set.
                        if (paymentSuccessMessage.isNotEmpty()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                color = primaryEmerald.copy(alpha = 0.08f),
                                border = BorderStroke(1.dp, primaryEmerald)
                            ) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = "✓ Payment Reference Received!",
                                        color = primaryEmerald,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = paymentSuccessMessage,
                                        color = Color.White,
                                        fontSize = 10.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                            }
                        }

                        // Action command Submit
                        Button(
                            onClick = {
                                if (refNumber.isNotBlank() && !isSubmittingPayment) {
                                    // Both flag changes are made before the suspend call, so the
                                    // next recomposition already shows the spinner and hides any
                                    // previous message while the request runs.
                                    coroutineScope.launch {
                                        isSubmittingPayment = true
                                        paymentSuccessMessage = ""

                                        // Arguments are passed in the function's parameter order
                                        // and untrimmed: reference, wallet code, plan code, bound
                                        // device id, email, sender name.
                                        val result = submitPaymentReference(
                                            refNumber,
                                            selectedWallet,
                                            selectedPlan,
                                            entitlement.boundDeviceId,
                                            contactEmail,
                                            senderName
                                        )
                                        // Success is judged only by the Result. The server's
                                        // response body, returned as the success value, is not
                                        // shown or inspected here.
                                        if (result.isSuccess) {
                                            paymentSuccessMessage = "Your payment has been logged successfully. Your license subscription will be extended and registered automatically after your eWallet payment validates on background."
                                        } else {
                                            // The exception text comes from either the server's
                                            // error field, an HTTP status line or the network
                                            // exception itself. If the exception carries no
                                            // message, the interpolation prints null.
                                            paymentSuccessMessage = "Submission failed! Make sure you have internet access. Error details: ${result.exceptionOrNull()?.message}"
                                        }
                                        // Reached on both branches because submitPaymentReference
                                        // catches its own exceptions and returns a Result instead
                                        // of throwing, so the button is re-enabled after every
                                        // completed attempt.
                                        isSubmittingPayment = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(46.dp),
                            enabled = refNumber.isNotBlank() && !isSubmittingPayment,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = primaryEmerald,
                                contentColor = backgroundDark,
                                disabledContainerColor = primaryEmerald.copy(alpha = 0.4f)
                            )
                        ) {
                            // While submitting, the spinner replaces the label inside the disabled
                            // button.
                            if (isSubmittingPayment) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = backgroundDark, strokeWidth = 2.dp)
                            } else {
                                Text("SUBMIT PAYMENT REFERENCE", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Posts the payment reference details to the verification endpoint.
 */
suspend fun submitPaymentReference(
    refNumber: String,
    wallet: String,
    plan: String,
    deviceId: String,
    email: String,
    sender: String
): Result<String> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    // Everything runs inside the IO dispatcher and this try. A network error, a JSON error or a
    // failure to build the request becomes Result.failure rather than propagating to the caller.
    try {
        // Each call builds its own client, so no connection pool, timeouts or interceptors are
        // shared between submissions.
        val client = OkHttpClient()
        // The key names form the request contract with the payments endpoint. The amount is
        // derived from the plan code in order: any code containing ENT gives 9999.00, then exactly
        // PRO_TRIAL gives 499.00, and everything else, including PRO_YEARLY or an unknown code,
        // gives 2499.00.
        val payload = JSONObject().apply {
            put("referenceNumber", refNumber)
            put("ewalletProvider", wallet)
            put("planCode", plan)
            put("deviceId", deviceId)
            // Expected listed plan amount
            put("amount", if (plan.contains("ENT")) 9999.00 else if (plan == "PRO_TRIAL") 499.00 else 2499.00)
            // Empty optional fields are left out entirely, so the server sees an absent key rather
            // than an empty string.
            if (email.isNotEmpty()) put("contactEmail", email)
            if (sender.isNotEmpty()) put("senderName", sender)
        }

        // The payload is serialized once and sent as a JSON body with the application/json media
        // type.
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        // The base address comes from the license.portal.url system property when it is set,
        // otherwise from a fixed default. The payments path is appended as is, so a base ending in
        // a slash would produce a double slash.
        val request = Request.Builder()
            .url((System.getProperty("license.portal.url") ?: "https://license-portal.example") + "/api/v1/payments")
            .post(body)
            .build()

        // execute() is a blocking call, which is why this function switches to Dispatchers.IO.
        // Connection failures throw here and are caught below.
        val response = client.newCall(request).execute()
        // The whole body is read into memory as text. A missing body is treated as the empty
        // string, so the error parsing below still has something to parse.
        val responseText = response.body?.string() ?: ""
        // isSuccessful covers HTTP 2xx. The raw body text becomes the success value.
        if (response.isSuccessful) {
            Result.success(responseText)
        } else {
            // The server's error field is used when the body is JSON that contains it. optString
            // gives the empty string when the field is absent, and a non-JSON body throws and also
            // yields the empty string. For example, a 400 response with an error field set
            // surfaces that text, while a 502 response with an HTML body becomes HTTP 502.
            val errMsg = try { JSONObject(responseText).optString("error") } catch(e: Exception){ "" }
            Result.failure(Exception(if (errMsg.isNotEmpty()) errMsg else "HTTP ${response.code}"))
        }
    } catch (e: Exception) {
        // Any exception from building, sending or reading the request is wrapped as is, so the
        // caller's message shows that exception's own text.
        Result.failure(e)
    }
}
