/*
 * Renders a scrollable payment form whose form values live in MutableState holders supplied by the
 * caller, so the caller owns that state and sees every edit as it happens. Tapping a wallet or
 * plan tile writes a fixed key into selectedWallet or selectedPlan, the two text fields write
 * refNumber and contactEmail, and the close icon clears showPaymentDialog. The admin account
 * holders are only read here. senderName is neither shown nor edited, only forwarded. Submitting
 * hands the holders, context, scope and entitlement to a SubmitClickHandler, and the same holders
 * drive the button's enabled state and spinner.
 */
package com.tellatix.security.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellatix.security.core.LocalEntitlement
import com.tellatix.security.ui.theme.accentCyan
import com.tellatix.security.ui.theme.backgroundDark
import com.tellatix.security.ui.theme.primaryEmerald
import com.tellatix.security.ui.theme.surfaceElevated
import com.tellatix.security.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope

// Content of the eWallet payment dialog.
internal class LicenseScreenContent(private val showPaymentDialog: MutableState<Boolean>, private val selectedWallet: MutableState<String>, private val adminAccountName: MutableState<String>, private val adminAccountNumber: MutableState<String>, private val adminInstructions: MutableState<String>, private val selectedPlan: MutableState<String>, private val refNumber: MutableState<String>, private val contactEmail: MutableState<String>, private val paymentSuccessMessage: MutableState<String>, private val isSubmittingPayment: MutableState<Boolean>, private val context: Context, private val scope: CoroutineScope, private val entitlement: LocalEntitlement, private val senderName: MutableState<String>) {
  /**
   * Reading each holder's value during composition subscribes this content to it, so a write from
   * a tile, a field or the submit handler recomposes the form.
   */
  @Composable
  operator fun invoke() {
    // rememberScrollState keeps the scroll position across recompositions, so typing or selecting
    // does not jump the form back to the top.
    Column(modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(text = "EWALLET PAYMENT", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
        // Only the visibility flag is cleared; no other holder is reset, so reopening the dialog
        // shows the previous wallet, plan and typed text.
        IconButton(onClick = { showPaymentDialog.value = false }) {
          Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
        }
      }
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label and the stored key are the same string here, so selectedWallet ends up holding
        // exactly "GCASH", "PAYMAYA" or "GOTYME". If it holds anything else, such as an empty
        // string, no tile is highlighted.
        listOf("GCASH", "PAYMAYA", "GOTYME").forEach { wallet ->
          val isSelected = selectedWallet.value == wallet
          // weight(1.0f) on each tile splits the row evenly. A selected tile gets a tinted fill
          // and an emerald border, while the others get a grey border.
          Surface(modifier = Modifier.weight(1.0f).clickable { selectedWallet.value = wallet }, shape = RoundedCornerShape(10.dp), color = if (isSelected) primaryEmerald.copy(alpha = 0.2f) else surfaceElevated, border = BorderStroke(1.dp, if (isSelected) primaryEmerald else Color(0xFF374151))) {
            Text(text = wallet, modifier = Modifier.padding(10.dp), color = if (isSelected) primaryEmerald else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
          }
        }
      }
      Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = surfaceElevated, border = BorderStroke(1.dp, accentCyan.copy(alpha = 0.3f))) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
          // The account block depends only on the name. If the name is empty but the number is
          // set, the loading line is still shown. If the name is set, the number and instructions
          // are shown even when they are empty.
          if (adminAccountName.value.isNotEmpty()) {
            Text(text = "Send to: ${adminAccountName.value}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = "Account: ${adminAccountNumber.value}", color = textSecondary, fontSize = 11.sp)
            Text(text = adminInstructions.value, color = textSecondary, fontSize = 10.sp)
          } else {
            Text(text = "Loading payment info...", color = textSecondary, fontSize = 11.sp)
          }
          // This line sits outside the if/else, so it appears in both the loading state and the
          // loaded state.
          Text(text = "eWallet Payment: Send to the account shown above, then enter the reference number from your receipt to finalize instantly.", color = textSecondary, fontSize = 10.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
      }
      Text(text = "Select Subscription Plan:", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The key is what gets stored and passed on to SubmitClickHandler; the label is display text
        // only. Changing a price here does not change what is submitted.
        listOf("PRO_YEARLY" to "Pro ₱2,499/yr", "ENTERPRISE" to "Enterprise ₱9,999").forEach { (key, label) ->
          val isSelected = selectedPlan.value == key
          // Follows the same selection pattern as the wallet tiles. If selectedPlan holds neither
          // key, neither plan is highlighted.
          Surface(modifier = Modifier.weight(1.0f).clickable { selectedPlan.value = key }, shape = RoundedCornerShape(8.dp), color = if (isSelected) primaryEmerald.copy(alpha = 0.2f) else surfaceElevated, border = BorderStroke(1.dp, if (isSelected) primaryEmerald else Color(0xFF374151))) {
            Text(text = label, modifier = Modifier.padding(10.dp), color = if (isSelected) primaryEmerald else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
          }
        }
      }
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = "Transaction Reference Number *", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Input is stored exactly as typed, with no trimming or filtering. A reference of " ABC "
        // keeps its spaces in refNumber, while a whitespace-only value leaves the submit button
        // disabled.
        OutlinedTextField(value = refNumber.value, onValueChange = { refNumber.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(text = "Reference number") }, singleLine = true, shape = RoundedCornerShape(10.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = primaryEmerald, unfocusedBorderColor = Color(0xFF374151)))
      }
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = "Your Contact Email (Optional)", color = textSecondary, fontSize = 11.sp)
        // Nothing here validates or requires the email, so contactEmail may reach the submit
        // handler empty.
        OutlinedTextField(value = contactEmail.value, onValueChange = { contactEmail.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text(text = "Email") }, singleLine = true, shape = RoundedCornerShape(10.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = primaryEmerald, unfocusedBorderColor = Color(0xFF374151)))
      }
      // The message area is only composed when the text is non-empty. SubmitClickHandler receives the
      // same holder as paymentSuccessMessage, so it can fill this in.
      if (paymentSuccessMessage.value.isNotEmpty()) {
        // The tinted surface only wraps the message; it is not sized to the full width, but the
        // inner Box fills the width and centres the text.
        Surface(shape = RoundedCornerShape(8.dp), color = primaryEmerald.copy(alpha = 0.15f), border = BorderStroke(1.dp, primaryEmerald.copy(alpha = 0.5f))) {
          Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            Text(text = paymentSuccessMessage.value, color = primaryEmerald, fontSize = 14.sp, textAlign = TextAlign.Center)
          }
        }
      }
      // For example, refNumber "  " makes isNotBlank false and the button disabled, while "ABC"
      // with isSubmittingPayment false enables it. Disabling the button while the flag is true
      // blocks a second tap during a submission. The handler is built anew on each recomposition
      // from the current holders.
      Button(onClick = SubmitClickHandler(context = context, coroutineScope = scope, refNumber = refNumber, entitlement = entitlement, isSubmittingPayment = isSubmittingPayment, selectedWallet = selectedWallet, selectedPlan = selectedPlan, contactEmail = contactEmail, senderName = senderName, paymentSuccessMessage = paymentSuccessMessage), modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !isSubmittingPayment.value && refNumber.value.isNotBlank(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryEmerald, contentColor = backgroundDark)) {
        // The spinner replaces the label whenever the flag is true. The button's enabled state
        // reads the same flag, so whichever code sets it switches both at once.
        if (isSubmittingPayment.value) {
          CircularProgressIndicator(modifier = Modifier.size(20.dp), color = backgroundDark, strokeWidth = 2.dp)
        } else {
          Text(text = "Submit Payment", fontWeight = FontWeight.Bold)
        }
      }
    }
  }
}
