/*
 * Click handler for the payment form that checks that a reference number was entered and then
 * launches the submission on the given coroutine scope. It holds the same state objects the form
 * edits and passes them to SubmitPaymentCoroutine, which reads them and writes the submitting flag
 * and success message.
 */
package com.tellatix.security.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tellatix.security.core.LocalEntitlement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitClickHandler(
	private val context: Context,
	private val coroutineScope: CoroutineScope,
	private val refNumber: MutableState<String>,
	private val entitlement: LocalEntitlement,
	private val isSubmittingPayment: MutableState<Boolean>,
	private val selectedWallet: MutableState<String>,
	private val selectedPlan: MutableState<String>,
	private val contactEmail: MutableState<String>,
	private val senderName: MutableState<String>,
	private val paymentSuccessMessage: MutableState<String>
) : () -> Unit {
	override fun invoke() {
		val s = refNumber.value
		// Whitespace-only input counts as empty, so a toast is shown and no coroutine is launched.
		if (s.isBlank()) {
			Toast.makeText(
				context,
				"Please enter your transaction reference number.",
				Toast.LENGTH_SHORT
			).show()
			return
		}
		coroutineScope.launch {
			SubmitPaymentCoroutine(
				entitlement,
				context,
				isSubmittingPayment,
				refNumber,
				selectedWallet,
				selectedPlan,
				contactEmail,
				senderName,
				paymentSuccessMessage
			).run()
		}
	}
}
